/*
 * Drives the running agent's window the way a user would. Menu items are clicked on the event
 * thread, the dialog that opens is filled and confirmed, and the test then checks the stored
 * settings and the server's connection list. Dialogs are opened with invokeLater and answered from
 * the test thread, because a modal dialog blocks the event call that opened it.
 */
package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnoto.restapiagent.utils.TranslateUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainFrameTest {

    @BeforeAll
    static void start() throws Exception {
        Agent.start();
    }

    static Stream<Component> all(Component c) {
        // Menu items live in the popup, so a JMenu is searched through getMenuComponents rather
        // than getComponents; the walk is depth-first, with each component before its children.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        return Stream.concat(Stream.of(c), Arrays.stream(children).flatMap(MainFrameTest::all));
    }

    static AbstractButton button(Component in, String text) {
        // Takes the first button with exactly this text; get throws NoSuchElementException when
        // none matches.
        return (AbstractButton) all(in).filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())).findFirst().get();
    }

    static void click(String key) throws Exception {
        // invokeAndWait returns only after the click's action has run.
        EventQueue.invokeAndWait(() -> button(Main.mainFrame.getJMenuBar(), TranslateUtil.get(key)).doClick());
    }

    static void open(String text) {
        EventQueue.invokeLater(() -> button(Main.mainFrame.getJMenuBar(), text).doClick());
    }

    /** Waits for the dialog, fills its text fields, presses its button and waits for it to close. */
    static JDialog answer(String button, String... fields) throws Exception {
        JDialog[] dialog = new JDialog[1];
        // Takes the first showing JDialog, so only one dialog may be open at a time.
        Agent.await(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).peek(w -> dialog[0] = (JDialog) w).findFirst().isPresent());
        EventQueue.invokeAndWait(() -> {
            List<Component> texts = all(dialog[0]).filter(c -> c instanceof JTextField).collect(Collectors.toList());
            // Values go to text fields in tree order, the i-th value to the i-th field; extra
            // fields keep their text.
            for (int i = 0; i < fields.length; i++) {
                ((JTextField) texts.get(i)).setText(fields[i]);
            }
            button(dialog[0], button).doClick();
        });
        Agent.await(() -> !dialog[0].isShowing());
        return dialog[0];
    }

    @Test
    void tokenEntrySavesTheTokenAndReconnects() throws Exception {
        int connected = Agent.connections.size();
        open(TranslateUtil.get("rest.token"));
        answer("OK", "window.token");
        Agent.await(() -> "window.token".equals(Main.settManager.getApiToken()));
        Agent.await(() -> Agent.connections.size() > connected);
        assertEquals("window.token", Agent.connections.get(connected).get("obnoto-token"));
    }

    @Test
    void permittedAddressEntrySavesAValidListAndKeepsItOnCancelOrAnInvalidOne() throws Exception {
        open(TranslateUtil.get("allow.communication.ip"));
        answer("OK", "127.0.0.1, 192.0.2.0/24");
        Agent.await(() -> "127.0.0.1, 192.0.2.0/24".equals(Main.settManager.getProperty(Main.PERMITTED_IP_ADDRESSES)));
        open(TranslateUtil.get("allow.communication.ip"));
        answer("Cancel");
        open(TranslateUtil.get("allow.communication.ip"));
        // A prefix of 99 bits is not valid, so OK is followed by an error dialog, which is
        // answered in turn.
        answer("OK", "192.0.2.0/99");
        assertEquals(TranslateUtil.get("error"), answer("OK").getTitle());
        assertEquals("127.0.0.1, 192.0.2.0/24", Main.settManager.getProperty(Main.PERMITTED_IP_ADDRESSES));
        // Reset so that later tests see no restriction.
        Main.settManager.setProperty(Main.PERMITTED_IP_ADDRESSES, "");
    }

    @Test
    void proxyDialogSavesAddressAndPortAndTheAgentConnectsThroughIt() throws Exception {
        int connected = Agent.connections.size();
        // Given to the agent as the proxy; its accept times out after 15 s instead of hanging.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(15000);
            open("Proxy");
            answer(TranslateUtil.get("save"), "127.0.0.1", "" + proxy.getLocalPort());
            assertEquals("127.0.0.1", Main.settManager.getProperty("proxyAddress"));
            assertEquals("" + proxy.getLocalPort(), Main.settManager.getProperty("proxyPort"));
            try (Socket agent = proxy.accept()) {
                // 26 bytes cover the 22 characters of CONNECT with the server's host and port,
                // plus the start of the HTTP version, showing that the agent asks the proxy for a
                // tunnel to its server.
                assertTrue(new String(agent.getInputStream().readNBytes(26)).startsWith("CONNECT 127.0.0.1:8080"));
            }
        } finally {
            // Blank fields clear the proxy again even when an assertion failed, so later tests
            // connect directly.
            open("Proxy");
            answer(TranslateUtil.get("save"), "", "");
        }
        Agent.await(() -> Agent.connections.size() > connected);
    }

    @Test
    void startMinimizedAndTheCloseChoiceAreReadBackAtTheNextStart() throws Exception {
        // Each click toggles a check item; the test expects both to be off before it starts.
        click("start.minimized");
        click("close.button.minimizes.app");
        assertEquals("true", Main.settManager.getProperty(MainFrame.RUN_MINIMIZED_NAME));
        MainFrame[] next = new MainFrame[1];
        EventQueue.invokeAndWait(() -> {
            try {
                // A second frame built from the stored settings shows what the next start would
                // read; its constructor's checked exception is rethrown unchecked.
                next[0] = new MainFrame();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertTrue(button(next[0].getJMenuBar(), TranslateUtil.get("start.minimized")).isSelected());
        assertTrue(button(next[0].getJMenuBar(), TranslateUtil.get("close.button.minimizes.app")).isSelected());
        assertEquals(JFrame.DO_NOTHING_ON_CLOSE, next[0].getDefaultCloseOperation());
        EventQueue.invokeAndWait(next[0]::dispose);
    }
}
