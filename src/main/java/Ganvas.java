/*
 * Abstract full-screen canvas over FullCn: only the no-argument constructor enables full-screen
 * mode, and the other members are empty overrides.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * @brief 全屏Canvas
 */
public abstract class Ganvas extends FullCn {
	public Ganvas() {
		setFullScreenMode(true);
	}

	/**
	 * hasZoom is ignored, and full-screen mode is not set here.
	 */
	public Ganvas(boolean hasZoom) {
	}

	protected void sizeChanged(int w, int h) {
	}

	public void setCommandListener(CommandListener l) {
	}

	/**
	 * Commands are discarded without reaching the superclass.
	 */
	public void addCommand(Command c) {	
	} 
	
	public void removeCommand(Command c) {
	}
}
