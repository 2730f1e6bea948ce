package inlogic.android.app;

/**
 * Stand-in for the Android wrapper that hosts the MIDlet and its ad service. It is not that
 * wrapper: on the emulator the device window sets the screen size and no ad is shown.
 */
public class InlogicMidletActivity
{
    /** The emulator sets the screen size, so the supported sizes are not needed here. */
    public static void addSupportedResolution(int aWidth, int aHeight)
    {
    }

    /** No ad service: nothing is shown. */
    public static void showAdMob(String aPublisherId, boolean aShow, boolean aTop)
    {
    }

    /** No banner, so it takes no height. */
    public static int getAdMobHeight()
    {
        return 0;
    }
}
