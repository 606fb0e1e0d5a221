/*
 * Runs every shared podcast screen test against Podcast9915 and its episode screen.
 */
package teldedor.hausaradio;

public class Podcast9915Test extends PodcastScreenTest<Podcast9915, Podcast9915_Episode> {
    public Podcast9915Test() {
        super(Podcast9915.class, Podcast9915_Episode.class, R.string.Podcast9915_activity_title);
    }
}
