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

   /** @param apps a JSON object whose "apps" array describes the installed apps. */
   static native void appList(String apps);

   /**
    * Receives the appWidgetId that the widget callbacks below refer to.
    */
   static native void widgetGrab(int appWidgetId);
   static native void widgetDrag(int x, int y);
   static native void widgetDrop(boolean moved);
   static native void widgetMenu(int appWidgetId);
   static native void widgetAdded(int appWidgetId);

   /** @param json the old home's 'ultra.home.' localStorage entries as a JSON object. */
   static native void legacyHome(String json);

   /** Launcher HOME pressed. */
   static native void homePressed();

   /** Launcher BACK pressed. */
   static native void backPressed();

   static native void insets(int top, int bottom);

   /** The set of installed apps changed. */
   static native void appsChanged(String packages);

}
