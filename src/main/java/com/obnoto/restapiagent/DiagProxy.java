/*
 * Edits the proxy address and port kept in the shared settings. The constructor fills both fields
 * from the settings and lays out labels, fields and two buttons. Save writes the trimmed values
 * back, clears the static HTTP client, asks the REST side to reconnect its WebSocket and then
 * closes. Cancel closes without writing anything.
 */
package com.obnoto.restapiagent;

import com.obnoto.restapiagent.utils.TranslateUtil;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy settings for the connection to the server. Empty fields mean no proxy.
 */
public class DiagProxy extends JDialog {

    private static final Logger LOG = LoggerFactory.getLogger(DiagProxy.class);

    /**
     * Keys under which the address and port are stored; the constructor reads them and Save writes
     * them.
     */
    public static final String PROXY_ADDRESS_SETTING_NAME = "proxyAddress";
    public static final String PROXY_PORT_SETTING_NAME = "proxyPort";

    private final JTextField txtAddress = new JTextField(20);
    private final JTextField txtPort = new JTextField(6);

    public DiagProxy(Frame parent, boolean modal) {
        super(parent, "Proxy", modal);

        txtAddress.setText(Main.settManager.getProperty(PROXY_ADDRESS_SETTING_NAME));
        txtPort.setText(Main.settManager.getProperty(PROXY_PORT_SETTING_NAME));

        JButton btnSave = new JButton(TranslateUtil.get("save"));
        btnSave.addActionListener(this::btnSaveActionPerformed);
        JButton btnCancel = new JButton(TranslateUtil.get("cancel"));
        btnCancel.addActionListener(evt -> dispose());

        ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Three rows of two cells, filled left to right in the order of the add calls below: the
        // address row, the port row, then Save beside Cancel.
        getContentPane().setLayout(new GridLayout(3, 2, 5, 5));
        getContentPane().add(new JLabel(TranslateUtil.get("proxy.address") + ":"));
        getContentPane().add(txtAddress);
        getContentPane().add(new JLabel(TranslateUtil.get("proxy.port") + ":"));
        getContentPane().add(txtPort);
        getContentPane().add(btnSave);
        getContentPane().add(btnCancel);

        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * The HTTP client is built once with the proxy, so it is dropped and the socket reconnected.
     */
    private void btnSaveActionPerformed(ActionEvent evt) {
        try {
            // Trimming turns an entry of only spaces into an empty value.
            Main.settManager.setProperty(PROXY_ADDRESS_SETTING_NAME, txtAddress.getText().trim());
            Main.settManager.setProperty(PROXY_PORT_SETTING_NAME, txtPort.getText().trim());
            WebSocketClientExample.HTTP_CLIENT = null;
            Main.rest.reconnectWebsocket();
            // The dialog closes only when every step succeeded; on an exception it stays open with
            // the entered text, so it can be corrected.
            dispose();
        } catch (Exception ex) {
            LOG.error("Error", ex);
            JOptionPane.showMessageDialog(this, TranslateUtil.get("error") + ": " + Main.errorToGui(ex), TranslateUtil.get("error"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
