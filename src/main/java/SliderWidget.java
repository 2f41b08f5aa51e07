import java.io.DataInputStream;
import java.io.IOException;

public final class SliderWidget extends LayoutNode {
  private Sprite body;
  private int offset;
  private int originX;
  private int originY;
  private int width;
  private int height;
  private int rangeMin;
  private int rangeMax;
  private int startFrame;
  private int flags;

  public SliderWidget(GameCanvas canvas) {
    super(canvas);
    startFrame = -1;

    ownerId = 2;
  }

  public final void paint(Renderer graphics) {
    super.paint(graphics);
    if (body != null) {
      graphics.translate(bounds.x, bounds.y);
      graphics.translate(inner.x, inner.y);
      body.paint(graphics);
      graphics.translate(-inner.x, -inner.y);
      graphics.translate(-bounds.x, -bounds.y);
    }
  }

  public final void readExtra(DataInputStream stream) throws IOException {
    originX = (int)stream.readShort();
    originY = (int)stream.readShort();
    width = (int)stream.readShort();
    height = (int)stream.readShort();
    rangeMin = (int)stream.readShort();
    rangeMax = (int)stream.readShort();
    startFrame = stream.readByte();
    flags = stream.readByte();
    stream.readByte();
    stream.readBoolean();

    offset = 0;
  }

  public final void onCreate() throws IOException {
    body = canvas.createSprite(originX, originY, width, height, rangeMin, rangeMax);

    body.playSequence(startFrame, offset);
    body.seekTime(offset);
    body.setFrame(flags);
    Rect box = body.frameBox;
    body.setPosition(-box.x, -box.y);
    setPosition(body.getWidth(), body.getHeight());
  }

  public final void onDestroy() throws IOException {
    body = null;
  }
}
