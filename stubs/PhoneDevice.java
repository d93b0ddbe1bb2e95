/*
 * Stand-in for the phone's display events: MicroEmulator's J2SE device, except that showing the
 * displayable that is already current does not hide it. The emulator queues a hide of the old
 * displayable behind every show, also when old and new are the same one, so a canvas that is set
 * current again ends hidden; a phone hides a canvas only when it leaves the display.
 * stubs/device/phone.xml (the start) and the tests' device descriptor name it as their class-name.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class PhoneDevice extends J2SEDevice {
    private final UIFactory emulator = super.getUIFactory();

    private final UIFactory factory = new UIFactory() {
        public EventDispatcher createEventDispatcher(final Display display) {
            EventDispatcher dispatcher = new EventDispatcher() {
                private boolean showing;
                private Event hide;

                public void put(Event event) {
                    if (showing && event instanceof HideNotifyEvent) {
                        hide = event;
                    } else {
                        super.put(event);
                    }
                }

                protected void post(Event event) {
                    if (!(event instanceof ShowNotifyEvent)) {
                        super.post(event);
                        return;
                    }
                    Displayable before = display.getCurrent();
                    hide = null;
                    showing = true;
                    super.post(event);
                    showing = false;
                    if (hide != null && display.getCurrent() != before) {
                        super.put(hide);
                    }
                }
            };
            Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
            thread.setDaemon(true);
            thread.start();
            return dispatcher;
        }

        public AlertUI createAlertUI(Alert alert) {
            return emulator.createAlertUI(alert);
        }

        public CanvasUI createCanvasUI(Canvas canvas) {
            return emulator.createCanvasUI(canvas);
        }

        public CommandUI createCommandUI(Command command) {
            return emulator.createCommandUI(command);
        }

        public FormUI createFormUI(Form form) {
            return emulator.createFormUI(form);
        }

        public ListUI createListUI(List list) {
            return emulator.createListUI(list);
        }

        public TextBoxUI createTextBoxUI(TextBox textBox) {
            return emulator.createTextBoxUI(textBox);
        }
    };

    public UIFactory getUIFactory() {
        return factory;
    }
}
