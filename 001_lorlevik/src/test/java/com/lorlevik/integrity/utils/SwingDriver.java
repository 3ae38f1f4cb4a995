/*
 * Helpers that let tests act on Swing windows as a user would. onEdt runs a Callable on the event
 * dispatch thread and hands back its result or exception. waitFor polls a condition through onEdt
 * until it holds or 30 seconds pass. window, button, click and selectRow build on these: they find
 * a titled window, search its component tree with the recursive all, and act on what they find.
 * Callers must not be on the event thread, since EventQueue.invokeAndWait throws an Error when
 * called from it.
 */
package com.lorlevik.integrity.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTable;

/**
 * Drives the Swing windows of the tests as a user would, on the event thread.
 */
public final class SwingDriver {

    private SwingDriver() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T onEdt(final Callable<T> call) throws Exception {
        // Slot 0 takes the result and slot 1 any exception, because the anonymous Runnable can
        // only write through a final reference.
        final Object[] result = new Object[2];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = call.call();
                } catch (Exception e) {
                    // Exceptions are kept here and rethrown below with their own type. Errors such
                    // as AssertionError are not caught, so invokeAndWait hands them to the caller
                    // wrapped in an InvocationTargetException.
                    result[1] = e;
                }
            }
        });
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        return (T) result[0];
    }

    /** Waits up to 30 seconds for the condition, checked on the event thread. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // An exception thrown by the condition ends the wait at once instead of counting as false.
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** The showing window with that title, waited for. */
    public static Window window(final String title) throws Exception {
        final Window[] found = new Window[1];
        waitFor("window " + title, new Callable<Boolean>() {
            public Boolean call() {
                // The loop does not stop at a hit, so among several showing windows with the
                // title, the last in getWindows order is returned.
                for (Window w : Window.getWindows()) {
                    String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
                    if (w.isShowing() && title.equals(t)) {
                        found[0] = w;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    public static boolean anyWindowShowing() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Every component of the type under the container, in the order of the tree. */
    public static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Each child is tested before its subtree is searched, so results come in depth-first
        // pre-order. Every Swing JComponent is a Container and so is always searched.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    public static AbstractButton button(Container container, String text) {
        for (AbstractButton b : all(container, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("No button " + text);
    }

    public static void click(Container container, String text) throws Exception {
        final AbstractButton b = button(container, text);
        onEdt(new Callable<Object>() {
            public Object call() {
                // doClick runs the action listeners synchronously inside onEdt, so the action has
                // been handled when click returns.
                b.doClick();
                return null;
            }
        });
    }

    /** Selects the row of the table-th table whose first column holds the value. */
    public static void selectRow(final Container container, final int table, final String value) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                // table is a zero-based index among the JTables in the order all returns. An index
                // past the last table throws IndexOutOfBoundsException, which onEdt rethrows
                // unchanged.
                JTable t = all(container, JTable.class).get(table);
                for (int row = 0; row < t.getRowCount(); row++) {
                    if (value.equals(t.getValueAt(row, 0))) {
                        t.setRowSelectionInterval(row, row);
                        return null;
                    }
                }
                throw new AssertionError("No row " + value);
            }
        });
    }
}
