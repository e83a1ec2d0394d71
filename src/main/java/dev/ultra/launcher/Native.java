package dev.ultra.launcher;

/**
 * The upcalls into native code. Kept in their own class so the JNI symbol names
 * stay fixed.
 */
final class Native {
   /**
    * Holds only static native upcalls; the method names form the JNI symbols, so renaming one
    * means changing the matching native export too.
    */
   private Native() {}

   /** @param apps a JSON array string describing the installed apps. */
   static native void appList(String apps);

   /**
    * Receives the appWidgetId that the widget callbacks below refer to.
    */
   static native void widgetGrab(int appWidgetId);
   static native void widgetDrag(int x, int y);
   static native void widgetDrop(boolean accepted);
   static native void widgetMenu(int appWidgetId);
   static native void widgetAdded(int appWidgetId);

   /** @param path absolute path handed to the native legacy home. */
   static native void legacyHome(String path);

   /** Launcher HOME pressed. */
   static native void homePressed();

   /** Launcher BACK pressed. */
   static native void backPressed();

   static native void insets(int left, int right);

   /** The set of installed apps changed. */
   static native void appsChanged(String apps);

}
