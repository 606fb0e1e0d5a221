/*
 * Runs every shared podcast screen test against Podcast13427 and its episode screen.
 */
package teldedor.hausaradio;

public class Podcast13427Test extends PodcastScreenTest<Podcast13427, Podcast13427_Episode> {
    public Podcast13427Test() {
        super(Podcast13427.class, Podcast13427_Episode.class, R.string.Podcast13427_activity_title);
    }
}
