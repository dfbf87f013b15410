package org.cocos2dx.lib;

/* Stand-in for the Cocos2d-x engine's helper: the engine would queue the runnable on its GL thread; here it runs at once. */
public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
