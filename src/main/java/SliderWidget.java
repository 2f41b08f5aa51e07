/*
 * Leaf node of kind 2 that shows one animated sprite. readExtra stores the pack and image ids and
 * a sequence and frame, and onCreate must follow it to build the sprite, start the sequence at
 * time 0, pick the frame and size the node to the sprite. paint draws nothing until onCreate has
 * run.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SliderWidget extends LayoutNode {
  private Sprite body;
  private int startTime;
  private int imagePack;
  private int image;
  private int maskPack;
  private int mask;
  private int framePack;
  private int frames;
  private int sequence;
  private int frame;

  public SliderWidget(GameCanvas canvas) {
    super(canvas);
    sequence = -1;

    kind = 2;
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
    imagePack = stream.readShort();
    image = stream.readShort();
    maskPack = stream.readShort();
    mask = stream.readShort();
    framePack = stream.readShort();
    frames = stream.readShort();
    sequence = stream.readByte();
    frame = stream.readByte();
    // Two trailing fields are read only so that the stream stays aligned for the next record.
    stream.readByte();
    stream.readBoolean();

    startTime = 0;
  }

  public final void onCreate() throws IOException {
    body = canvas.createSprite(imagePack, image, maskPack, mask, framePack, frames);

    body.playSequence(sequence, startTime);
    body.seekTime(startTime);
    body.setFrame(frame);
    Rect box = body.frameBox;
    // Shifting by the negated frame box puts the frame's top-left corner at the node's content
    // origin.
    body.setPosition(-box.x, -box.y);
    setInnerSize(body.getWidth(), body.getHeight());
  }

  public final void onDestroy() throws IOException {
    body = null;
  }
}
