package teldedor.hausaradio;

final class Audio28683$16
  implements BadHtmlTask.FetchCallback
{
  final Audio28683 audio;
  final AudioItem item;

  Audio28683$16(Audio28683 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(FetchResult result)
  {
    Audio28683.access$3300(this.audio, this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 keep the page text in lastBadHtml; other errors change nothing.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }
}
