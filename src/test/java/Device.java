/*
 * Brings up one MicroEmulator device per test JVM so that lcdui classes such as Image work without
 * a screen. start builds the emulator on the first call and caches it, initParams hands it the
 * default device and its arguments, startMIDlet reuses that emulator to launch a MIDlet, and
 * started is the check the test classes run in their set-up.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts MicroEmulator's default device headless (no display), as its Headless launcher does. */
public final class Device {
  static Common emulator;

  /**
   * Synchronized and guarded by the null check, so only the first call builds the emulator; later
   * calls return the cached one and their arguments are not applied.
   */
  static synchronized Common start(String... args) {
    if (emulator == null) {
      // Set before the display and font objects below are created, so the AWT-backed classes run
      // without a screen.
      System.setProperty("java.awt.headless", "true");
      EmulatorContext context = new EmulatorContext() {
        DisplayComponent display = new NoUiDisplayComponent();
        InputMethod input = new J2SEInputMethod();
        DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return display; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fonts; }
        // Resources resolve against this class's classpath.
        public InputStream getResourceAsStream(String name) { return Device.class.getResourceAsStream(name); }
        // Platform requests are refused instead of opening anything.
        public boolean platformRequest(String url) { return false; }
      };
      emulator = new Common(context);
      initParams(args);
    }
    return emulator;
  }

  /** MicroEmulator's default device, records in memory, the given arguments after these. */
  private static void initParams(String... args) {
    List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system"));
    params.addAll(Arrays.asList(args));
    emulator.initParams(params,
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
  }

  /** Starts a MIDlet class as MicroEmulator's launcher does, on the device started headless. */
  static synchronized MIDlet startMIDlet(String name) {
    start();
    // Applies the parameters again with the MIDlet class name appended, since start passes its own
    // arguments only on the first call.
    initParams(name);
    emulator.initMIDlet(true);
    return MIDletBridge.getCurrentMIDlet();
  }

  static boolean started() {
    start();
    // True once the device factory holds a device after start.
    return DeviceFactory.getDevice() != null;
  }
}
