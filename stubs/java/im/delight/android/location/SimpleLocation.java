// Stand-in for im.delight's SimpleLocation (Android-SimpleLocation), which can't be had here.
// The app only declares a field of this type, so the type alone is given.
package im.delight.android.location;

public class SimpleLocation {
}
