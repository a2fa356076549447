/*
 * Helpers that run Swing reads and writes on the EDT through edt, poll conditions with waitFor,
 * and search component trees. Window lookups go through waitFor and showing. all walks a tree in
 * pre-order, and find returns the first match in that order. click defers doClick, and answer
 * handles the resulting window from a daemon thread, so the test thread never waits inside a modal
 * dialog.
 */
package jalvotra;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Swing helpers for the tests: finding windows and components, clicking and typing on the EDT. */
class UI {

    /**
     * Called on the EDT, it runs the task directly, and an Error such as AssertionError passes
     * through unchanged.
     */
    static <T> T edt(Callable<T> c) {
        if (SwingUtilities.isEventDispatchThread())
            try {
                return c.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> x = new AtomicReference<>();
        // Off the EDT, an Error thrown by the task surfaces from invokeAndWait as an exception and
        // is wrapped here in RuntimeException.
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    r.set(c.call());
                } catch (Exception e) {
                    x.set(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // A checked or runtime exception from the task is rethrown on the caller's thread, after
        // invokeAndWait has returned.
        if (x.get() != null)
            throw new RuntimeException(x.get());
        return r.get();
    }

    static void edt(Runnable r) {
        edt(() -> { r.run(); return null; });
    }

    static void waitFor(String what, BooleanSupplier cond) {
        // The deadline is 30 s from the first call. The condition is evaluated on the EDT and
        // rechecked every 100 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!edt(cond::getAsBoolean)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(100);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static String title(Window w) {
        // Windows that are neither Dialog nor Frame get null, so showing never matches them.
        return w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
    }

    static Window showing(String title) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && title.equals(title(w)))
                return w;
        return null;
    }

    /**
     * Waits for a showing window with this title, seen on two polls: a JOptionPane answered before
     * the event of its showing is dispatched resets its value and returns CLOSED_OPTION.
     */
    static Window window(String title) {
        AtomicReference<Window> r = new AtomicReference<>();
        // getAndSet stores this poll's window and returns the previous one. On the first poll r is
        // null, giving false, and the second poll finds the same w, giving true.
        waitFor("window \"" + title + "\"", () -> { Window w = showing(title); return w != null && w == r.getAndSet(w); });
        return r.get();
    }

    /** Waits until no window with this title shows. */
    static void gone(String title) {
        waitFor("window \"" + title + "\" to close", () -> showing(title) == null);
    }

    /** Answers the next window with this title from a background thread. */
    static Thread answer(String title, Consumer<Window> action) {
        // The thread is a daemon, so a window that never appears does not keep the JVM alive. Its
        // timeout AssertionError is thrown in this thread, not in the test.
        Thread t = new Thread(() -> action.accept(window(title)), "answer " + title);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static <T extends Component> List<T> all(Component c, Class<T> type) {
        List<T> r = new ArrayList<>();
        if (type.isInstance(c))
            r.add(type.cast(c));
        // A JMenu keeps its items in its popup menu, not among its children. JMenu is also a
        // Container, so both loops run for it.
        if (c instanceof JMenu)
            for (Component m : ((JMenu) c).getMenuComponents())
                r.addAll(all(m, type));
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents())
                r.addAll(all(k, type));
        return r;
    }

    static <T extends Component> T find(Component c, Class<T> type, Predicate<T> p) {
        return edt(() -> {
            for (T t : all(c, type))
                if (p.test(t))
                    return t;
            throw new AssertionError("no " + type.getSimpleName() + " found");
        });
    }

    static <T extends Component> T find(Component c, Class<T> type) {
        return find(c, type, t -> true);
    }

    static AbstractButton button(Component c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    static JMenuItem item(Component c, String text) {
        return find(c, JMenuItem.class, b -> text.equals(b.getText()));
    }

    /** Clicks later on the EDT, so that a modal dialog it opens does not block the test. */
    static void click(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    static void click(Component c, String text) {
        click(button(c, text));
    }

    static void type(JTextComponent f, String text) {
        // Waits until the text is set on the EDT.
        edt(() -> f.setText(text));
    }

    /** Types into the n-th text field of a window. */
    static void type(Component c, int n, String text) {
        // n is a zero-based index into all text components of the tree in pre-order. An
        // out-of-range n fails inside edt.
        type(edt(() -> all(c, JTextComponent.class).get(n)), text);
    }
}
