/*
 * Main window of the agent, which shows a connection status label and a rolling view of recent log
 * lines. It also has menus that edit stored settings (REST token, permitted IP addresses,
 * start-minimized flag, close-button behaviour) and open help and about. The constructor reads
 * settings through Main.settManager and installs a tray icon when the platform supports one. It
 * also wires the window-close behaviour and attaches a Logback appender to the root logger, which
 * pushes filtered log text into the text area through the AWT event queue. The minimizeStrategy
 * field is shared by the constructor, the two close-option handlers and the window listener. After
 * each change, updateMinimizeStrategy must run so the frame's default close operation matches the
 * field.
 */
package com.obnoto.restapiagent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.obnoto.restapiagent.utils.TranslateUtil;
import com.google.common.collect.EvictingQueue;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;
import java.util.Queue;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import org.apache.commons.net.util.SubnetUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creating the frame installs the tray icon and the log appender, and the constructor may throw.
 * The separate init method is a later step that asks for a token when none is stored.
 */
public class MainFrame extends JFrame {
    
    /**
     * Only the menu handlers use this logger, to record failures before they show an error dialog.
     * Its ERROR events reach the root appender added in the constructor, and ERROR passes the WARN
     * threshold, so they also appear in the activity area.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MainFrame.class);
    
    // Aplikacne nastavenia
    public final static String MINIMIZE_STRATEGY_SETTING_NAME = "minimizeAction";
    /**
     * These two strings are the only values the close logic reacts to. A stored value that matches
     * neither leaves EXIT_ON_CLOSE from initComponents in place and the exit radio button
     * selected, so the window listener does nothing and the default close operation ends the
     * process.
     */
    public final static String MINIMIZE_STRATEGY_SETTING_MINIMIZE = "minimize";
    public final static String MINIMIZE_STRATEGY_SETTING_EXIT = "exit";
    /**
     * The constructor reads this key only to tick the checkbox. chbRunMinimizedActionPerformed
     * writes it as "true" or "false".
     */
    public final static String RUN_MINIMIZED_NAME = "runMinimized";
    
    // Systemovy tray (notifikacna oblast)
    private final TrayIcon trayIcon;
    /**
     * Both tray fields are final and assigned in each branch of the SystemTray.isSupported check.
     * They are null when no tray exists.
     */
    private final SystemTray tray;
    
    // Reakcia na kliknutie krizika (zatvorit appku)
    private volatile String minimizeStrategy;

    /**
     * initComponents must run first because it creates the menus and sets EXIT_ON_CLOSE, which
     * updateMinimizeStrategy then may replace with DO_NOTHING_ON_CLOSE.
     */
    public MainFrame() throws Exception {
        
        initComponents();
                // Inicializacia strategie
        minimizeStrategy = Main.settManager.getProperty(MainFrame.MINIMIZE_STRATEGY_SETTING_NAME);
        // With no stored setting, closing the window exits the application.
        if (minimizeStrategy == null) {
            minimizeStrategy = MainFrame.MINIMIZE_STRATEGY_SETTING_EXIT;
        }
        this.updateMinimizeStrategy();
        // Only the minimize case needs an explicit selection. initComponents already selected the
        // exit button, and adding both to btnGroupOnClose makes this call deselect it.
        btnOnCloseMinimize.setSelected(MainFrame.MINIMIZE_STRATEGY_SETTING_MINIMIZE.equals(minimizeStrategy));
        
        // When there is no tray, the else branch hides both close-option radio buttons and forces
        // the exit strategy.
        if (SystemTray.isSupported()) {

            tray = SystemTray.getSystemTray();
            
            // The icon is looked up next to this class on the classpath. The same file is loaded
            // again below for the window icon.
            Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("icon.png"));

            PopupMenu popup = new PopupMenu();
            MenuItem item;

            // Kliknutie na Open
            item = new MenuItem(TranslateUtil.get("open"));
            // Besides showing the frame, this resets the extended state, so a window that was
            // iconified comes back at normal size.
            item.addActionListener((java.awt.event.ActionEvent e) -> {
                setVisible(true);
                setExtendedState(JFrame.NORMAL);
            });
            popup.add(item);

            item = new MenuItem(TranslateUtil.get("exit"));
            item.addActionListener((java.awt.event.ActionEvent e) -> {
                // Exiting from the tray uses the same Main.close(0) call as the File menu and the
                // exit close strategy.
                Main.close(0);
            });
            popup.add(item);

            // The text is the tooltip of the tray icon, and the popup built above becomes its
            // menu.
            trayIcon = new TrayIcon(image, "Northwind Proxy Agent", popup);
            trayIcon.setImageAutoSize(true);

            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A single click does nothing, and any click count of two or more shows the
                    // frame. Unlike the Open menu item, this does not reset the extended state.
                    if (e.getClickCount() > 1) {
                        // Gui na focus
                        setVisible(true);
                    }
                }

            });
            // SystemTray.add throws AWTException when the icon cannot be added. The constructor
            // declares throws Exception, so the frame is then never built.
            tray.add(trayIcon);
        } else {
            // Nefunguje System Tray
            // Tray nie je na javicke, tlacidla zatvaraju aplikaciu
            btnOnCloseMinimize.setVisible(false);
            btnOnCloseExit.setVisible(false);
            // With no tray, a hidden window could never be reopened, so closing must exit. The
            // close listener reads this field when the window closes. The forced value therefore
            // applies even though the close operation was already set above.
            minimizeStrategy = MainFrame.MINIMIZE_STRATEGY_SETTING_EXIT;
            tray = null;
            trayIcon = null;
        }
        
        // A missing setting gives null, which the case-insensitive comparison below treats as
        // false.
        String runMinimized = Main.settManager.getProperty(MainFrame.RUN_MINIMIZED_NAME);
        // A missing setting gives null, which never matches, so the checkbox stays unchecked.
        // Values are written as "true" or "false" by chbRunMinimizedActionPerformed.
        if (Boolean.TRUE.toString().equalsIgnoreCase(runMinimized)) {
            chbRunMinimized.setSelected(true);
        }
        
        // Reakcia konca na krizok
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The listener runs alongside the default close operation. For the exit strategy,
                // Main.close runs first. For minimize, the close operation is DO_NOTHING_ON_CLOSE,
                // so hiding the frame is the only effect. Any other value falls through both
                // branches.
                if (MainFrame.MINIMIZE_STRATEGY_SETTING_EXIT.equals(minimizeStrategy)) {
                    Main.close(0);
                } else 
                if (MainFrame.MINIMIZE_STRATEGY_SETTING_MINIMIZE.equals(minimizeStrategy)) {
                    // Minimize - iba hide
                    setVisible(false);
                }
            }
        });
        
        
        // The title and the about dialog both take the version from Main.APP_VERSION.
        this.setTitle("Northwind Proxy Agent v." + Main.APP_VERSION);
        Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("icon.png"));
        this.setIconImage(image);
        // initComponents has already called pack, so the size is known and centering on the screen
        // uses the final dimensions.
        this.setLocationRelativeTo(null);

        // Textova oblast - logging
        textLog.setEditable(false);
        // The vertical scrollbar stays visible even before the log fills the area.
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        
        // The cast only succeeds when SLF4J is bound to Logback. Otherwise a ClassCastException
        // leaves the constructor.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        
        // Adds JTextArea to Logback
        AppenderBase<ILoggingEvent> textAreaAppender = new AppenderBase<ILoggingEvent>() {

            private final Queue<String> messagesFifo = EvictingQueue.create(20); 

            @Override
            protected void append(final ILoggingEvent e) {
                
                // The timestamp is formatted as HH:mm:ss in the JVM default time zone. An event
                // with an exception message becomes a line such as "14:03:07 Connected, timeout".
                DateTime dateTime = new DateTime(e.getTimeStamp());
                // Only the throwable's message is shown, never its stack trace. Events without a
                // throwable add nothing after the formatted message.
                String throwableStr = (e.getThrowableProxy() != null) ? ", " + e.getThrowableProxy().getMessage() : "";
                
                messagesFifo.add(dateTime.toString("HH:mm:ss") + " " + e.getFormattedMessage() + throwableStr);
                // AppenderBase serialises calls to append, so this loop does not run while another
                // event modifies the queue. The whole text is rebuilt on each event.
                StringBuffer msgAll = new StringBuffer();
                for (String msg : messagesFifo) {
                    msgAll.append(msg).append("\n");
                }
                
                // Has to queue on to the UI thread !
                EventQueue.invokeLater(() -> textLog.setText(msgAll.toString()));
            }
        };
        // An appender needs its context set before start. Without it, Logback reports the missing
        // context as a status error.
        textAreaAppender.setContext(loggerContext);
        
        // Filter pre povolene hlasenia
        textAreaAppender.addFilter(new Filter<ILoggingEvent>() {
            
            // Ked je vyvojova verzia, zobrazuju sa DEBUG spravy
            private final Level lowestAcceptedLevel = Development.isDevelopment() ? Level.DEBUG : Level.WARN;

            @Override
            public FilterReply decide(ILoggingEvent event) {
                // The checks run in order. An event is first denied by package prefix, then given
                // the INFO threshold if it comes from one of four loggers, and otherwise gets the
                // general threshold.
                Level eventLevel = event.getLevel();
                // Pre com.healthmarketscience zbytocna vysoka uroven logovania
                if (event.getLoggerName() != null && event.getLoggerName().startsWith("com.healthmarketscience.")) {
                    // This deny comes before any level check, so even ERROR events from loggers
                    // under that prefix never reach the text area.
                    return FilterReply.DENY;
                }
                // Hlasenia od urovne INFO vypise vzdy
                if (WebSocketClientExample.LOG_GUI.getName().equals(event.getLoggerName())
                        || SqlPerformer.class.getName().equals(event.getLoggerName())
                        || TcpPerformer.class.getName().equals(event.getLoggerName())
                        || RestApiPerformer.class.getName().equals(event.getLoggerName())) {
                    // These four loggers show INFO and above whether or not the build is a
                    // development one. A DEBUG event from one of them is denied even in
                    // development.
                    return eventLevel.isGreaterOrEqual(Level.INFO) ? FilterReply.ACCEPT : FilterReply.DENY;
                }
                // With the production WARN threshold, an INFO event from any other logger is
                // denied, while WARN and ERROR are accepted. In development, DEBUG and above pass.
                return eventLevel.isGreaterOrEqual(lowestAcceptedLevel) ? FilterReply.ACCEPT : FilterReply.DENY;
            }
        });
        
        // AppenderBase ignores events until it is started, so the filter and context above must be
        // in place before this call.
        textAreaAppender.start();

        // add the newly created appender to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // Attaching the appender to the root logger means events from every logger arrive here,
        // and only the filter limits what the text area shows.
        logbackLogger.addAppender(textAreaAppender);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnGroupEnterVariant = new ButtonGroup();
        btnGroupEnterStrategy = new ButtonGroup();
        btnGroupOnClose = new ButtonGroup();
        jLabel2 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jLabel1 = new JLabel();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();
        jSeparator1 = new JPopupMenu.Separator();
        menuItemExit = new JMenuItem();
        jMenu2 = new JMenu();
        menuItemSettings = new JMenuItem();
        jMenuItem1 = new JMenuItem();
        menuProxy = new JMenuItem();
        jSeparator2 = new JPopupMenu.Separator();
        chbRunMinimized = new JCheckBoxMenuItem();
        jMenu3 = new JMenu();
        jMenuItem2 = new JMenuItem();
        btnAbout = new JMenuItem();

        // This default is replaced by updateMinimizeStrategy in the constructor once the stored
        // strategy is known.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);

        jLabel2.setText(TranslateUtil.get("status") + ":");

        // The status starts as a red OFFLINE label. Because lblOnlineStatus is public, other
        // classes can update it.
        lblOnlineStatus.setForeground(new Color(255, 0, 0));
        lblOnlineStatus.setText("OFFLINE");

        textLog.setColumns(20);
        textLog.setRows(5);
        jScrollPane1.setViewportView(textLog);

        jLabel1.setText(TranslateUtil.get("activity") + ":");

        jMenu1.setText(TranslateUtil.get("file"));
        jMenu1.add(jSeparator1);

        menuItemExit.setText(TranslateUtil.get("exit"));
        menuItemExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menuItemExitActionPerformed(evt);
            }
        });
        jMenu1.add(menuItemExit);

        jMenuBar1.add(jMenu1);

        jMenu2.setText(TranslateUtil.get("settings"));

        menuItemSettings.setText(TranslateUtil.get("rest.token"));
        menuItemSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menuItemSettingsActionPerformed(evt);
            }
        });
        jMenu2.add(menuItemSettings);

        jMenuItem1.setText(TranslateUtil.get("allow.communication.ip"));
        jMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItem1);

        menuProxy.setText("Proxy");
        menuProxy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menuProxyActionPerformed(evt);
            }
        });
        jMenu2.add(menuProxy);
        jMenu2.add(jSeparator2);

        chbRunMinimized.setText(TranslateUtil.get("start.minimized"));
        chbRunMinimized.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chbRunMinimizedActionPerformed(evt);
            }
        });
        jMenu2.add(chbRunMinimized);

        // Both radio buttons already exist because they are created at field initialization. The
        // button group keeps exactly one of them selected.
        btnGroupOnClose.add(btnOnCloseMinimize);
        btnOnCloseMinimize.setText(TranslateUtil.get("close.button.minimizes.app"));
        btnOnCloseMinimize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOnCloseMinimizeActionPerformed(evt);
            }
        });
        jMenu2.add(btnOnCloseMinimize);

        btnGroupOnClose.add(btnOnCloseExit);
        // The exit option starts selected; the constructor selects minimize when that is stored.
        btnOnCloseExit.setSelected(true);
        btnOnCloseExit.setText(TranslateUtil.get("close.button.closes.app"));
        btnOnCloseExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOnCloseExitActionPerformed(evt);
            }
        });
        jMenu2.add(btnOnCloseExit);

        jMenuBar1.add(jMenu2);

        jMenu3.setText(TranslateUtil.get("help"));

        jMenuItem2.setText(TranslateUtil.get("help"));
        jMenuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jMenu3.add(jMenuItem2);

        btnAbout.setText(TranslateUtil.get("about.application"));
        btnAbout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAboutActionPerformed(evt);
            }
        });
        jMenu3.add(btnAbout);

        jMenuBar1.add(jMenu3);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 481, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(0, 392, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblOnlineStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(lblOnlineStatus))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void menuItemExitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menuItemExitActionPerformed
        // Closing from the menu always exits, whatever close strategy is chosen.
        Main.close(0);
    }//GEN-LAST:event_menuItemExitActionPerformed

    private void menuItemSettingsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menuItemSettingsActionPerformed
        String newRestApiToken = JOptionPane.showInputDialog(this, TranslateUtil.get("enter.rest.token"), TranslateUtil.get("rest.token"), JOptionPane.QUESTION_MESSAGE);
        // Cancel returns null and an empty entry has length zero. Both leave the stored token and
        // the websocket untouched.
        if (newRestApiToken != null && newRestApiToken.length() > 0) {
            try {
                // Saving comes before reconnecting. If setApiToken throws, the reconnect is
                // skipped and only the error dialog appears.
                Main.settManager.setApiToken(newRestApiToken);
                // Inicializacia noveho
                Main.rest.reconnectWebsocket();
            } catch (Exception ex) {
                LOG.error("Error", ex);
                String errorStr = TranslateUtil.get("error");
                // Main.errorToGui turns the exception into the text shown after the translated
                // "error" label.
                JOptionPane.showMessageDialog(this, errorStr + ": " + Main.errorToGui(ex), errorStr, JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_menuItemSettingsActionPerformed

    private void btnAboutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAboutActionPerformed
        // NOI18N - neprekladaju sa
        String msg = "Northwind Proxy Agent\n";
        msg += "Version: " + Main.APP_VERSION + "\n";
        msg += "www.proxy-agent.example";
        // The title is translated, while the body text above is kept as fixed English.
        JOptionPane.showMessageDialog(this, msg, TranslateUtil.get("about.application"), JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_btnAboutActionPerformed

    private void btnOnCloseMinimizeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOnCloseMinimizeActionPerformed
        try {
            // The setting is saved before the field changes. If saving throws, minimizeStrategy
            // and the close operation keep their previous values.
            Main.settManager.setProperty(MainFrame.MINIMIZE_STRATEGY_SETTING_NAME, MainFrame.MINIMIZE_STRATEGY_SETTING_MINIMIZE);
            this.minimizeStrategy = MainFrame.MINIMIZE_STRATEGY_SETTING_MINIMIZE;
            updateMinimizeStrategy();
            
        } catch (Exception ex) {
            LOG.error("Error", ex);
            JOptionPane.showMessageDialog(null, TranslateUtil.get("error") + ": " + Main.errorToGui(ex), TranslateUtil.get("error"), JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnOnCloseMinimizeActionPerformed

    private void btnOnCloseExitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOnCloseExitActionPerformed
        try {
            Main.settManager.setProperty(MainFrame.MINIMIZE_STRATEGY_SETTING_NAME, MainFrame.MINIMIZE_STRATEGY_SETTING_EXIT);
            // The order mirrors the minimize handler: persist, then update the field, then the
            // frame's close operation.
            this.minimizeStrategy = MainFrame.MINIMIZE_STRATEGY_SETTING_EXIT;
            updateMinimizeStrategy();
            
        } catch (Exception ex) {
            LOG.error("Error", ex);
            JOptionPane.showMessageDialog(null, TranslateUtil.get("error") + ": " + Main.errorToGui(ex), TranslateUtil.get("error"), JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnOnCloseExitActionPerformed

    private void jMenuItem1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        
        try {
            // A missing setting gives null, and the input dialog then starts empty.
            String currentOption = Main.settManager.getProperty(Main.PERMITTED_IP_ADDRESSES);

            // The dialog is pre-filled with the current value. Cancel (a null result) keeps it.
            String permittedAddressesString = JOptionPane.showInputDialog(TranslateUtil.get("allow.communication.ip.help"), currentOption);
            if (permittedAddressesString == null) {
                return;
            }
            // Trimming happens before the checks, so input of only spaces becomes empty and is
            // saved as the empty string without validation.
            permittedAddressesString = permittedAddressesString.trim();

            // Kontrola korektnosti zadanych adries
            if (!permittedAddressesString.isEmpty() && !permittedAddressesString.equals("*")) {
                StringTokenizer tok = new StringTokenizer(permittedAddressesString, ", "); 

                while(tok.hasMoreElements()){
                    String ipAddress = tok.nextToken();
                    // A token containing a slash is treated as CIDR notation. The SubnetUtils
                    // constructor throws IllegalArgumentException when it is malformed.
                    if (ipAddress.contains("/")) {
                        // Kontrola formatu podsiete cez SubnetUtils
                        SubnetUtils ipAddressSubnet = new SubnetUtils(ipAddress);
                        // InetAddress.getByName throws UnknownHostException for a name it cannot
                        // resolve, and a host name may trigger a DNS lookup here. One failing
                        // token aborts the whole save.
                        ipAddressSubnet.getInfo();
                    } else {
                        // Okamzita adresa
                        InetAddress.getByName(ipAddress);
                    }
                }
            } 
            // The write is reached only after every token has validated, so a rejected list never
            // replaces the stored one.
            Main.settManager.setProperty(Main.PERMITTED_IP_ADDRESSES, permittedAddressesString);
        } catch (Exception ex) {
            LOG.error("Error", ex);
            JOptionPane.showMessageDialog(this, TranslateUtil.get("error") + ": " + Main.errorToGui(ex), TranslateUtil.get("error"), JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void jMenuItem2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem2ActionPerformed
        try {
            // Cz a sk dostanu cs, ostatne en
            String language = "en";
            Locale locale = Locale.getDefault();
            // Locale.equals compares language, country and variant, so a default locale that
            // differs in any of these gets en.
            if (TranslateUtil.LOCALE_CZECHREP.equals(locale) || TranslateUtil.LOCALE_SLOVAKREP.equals(locale)) {
                language = "cs";
            }
            // Hlbokom linku
            String deepLink = "/import-export/proxy-agent";
            // Desktop.browse throws when browsing is unsupported or no browser can be launched.
            // The catch below then shows the error dialog.
            Desktop.getDesktop().browse(new URI("https://proxy-agent.example/help/" + language + deepLink));

        } catch (Exception ex) {
            LOG.error("Error", ex);
            JOptionPane.showMessageDialog(this, TranslateUtil.get("error") + ": " + Main.errorToGui(ex), TranslateUtil.get("error"), JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jMenuItem2ActionPerformed

    private void chbRunMinimizedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chbRunMinimizedActionPerformed
        try {
            // Concatenating with the empty string stores "true" or "false", which the constructor
            // compares case-insensitively on the next start.
            Main.settManager.setProperty(MainFrame.RUN_MINIMIZED_NAME, "" + this.chbRunMinimized.isSelected());
        } catch (Exception ex) {
            LOG.error("Error", ex);
            JOptionPane.showMessageDialog(null, TranslateUtil.get("error") + ": " + Main.errorToGui(ex), TranslateUtil.get("error"), JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_chbRunMinimizedActionPerformed

    private void menuProxyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menuProxyActionPerformed

        try {
            // Any exception from building or showing the proxy dialog is logged and reported in
            // the same way as in the other handlers.
            DiagProxy dialog = new DiagProxy(this, true);
            dialog.setVisible(true);
        } catch (Exception ex) {
            LOG.error("Error", ex);
            JOptionPane.showMessageDialog(this, TranslateUtil.get("error") + ": " + Main.errorToGui(ex), TranslateUtil.get("error"), JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_menuProxyActionPerformed

    /**
     *
     * Obsluha checkboxov po zatvoreni krizkom. Ten muze zatvarat zadanim hodnoty
     * "exit" a minimalizovat novou hodnotou "minimize"
     */
    private void updateMinimizeStrategy() {
        // A value matching neither constant leaves the current default close operation unchanged.
        if (MainFrame.MINIMIZE_STRATEGY_SETTING_EXIT.equals(this.minimizeStrategy)) {
            this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } else 
        if (MainFrame.MINIMIZE_STRATEGY_SETTING_MINIMIZE.equals(this.minimizeStrategy)) {
            // DO_NOTHING_ON_CLOSE leaves the window listener in control, and it hides the frame
            // instead of closing it.
            this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        }
    }
    
    /**
     * Inicializacia po spusteni
     * 
     * @throws Exception 
     */
    void init() throws Exception {
        // When no token is stored, the token prompt opens at once. Passing null is fine because
        // menuItemSettingsActionPerformed never reads its event argument.
        if (Main.settManager.getApiToken() == null) {
            // Napr. prva inicializacia
            menuItemSettingsActionPerformed(null);
        }
    }

    // GUI elementy
    private final JRadioButtonMenuItem btnOnCloseExit = new JRadioButtonMenuItem();
    /**
     * These radio buttons, lblOnlineStatus and textLog are created by field initializers. Those
     * run before the constructor body calls initComponents, which only configures and places them.
     */
    private final JRadioButtonMenuItem btnOnCloseMinimize = new JRadioButtonMenuItem();
    private ButtonGroup btnGroupEnterStrategy;
    private ButtonGroup btnGroupEnterVariant;
    private ButtonGroup btnGroupOnClose;
    private JMenuItem btnAbout;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBoxMenuItem chbRunMinimized;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JMenu jMenu1;
    private JMenu jMenu2;
    private JMenu jMenu3;
    private JMenuBar jMenuBar1;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JScrollPane jScrollPane1;
    private JPopupMenu.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator2;
    /**
     * The status label is public and final, so other classes can reach it through the frame.
     */
    public final JLabel lblOnlineStatus = new JLabel();
    private JMenuItem menuItemExit;
    private JMenuItem menuItemSettings;
    private JMenuItem menuProxy;
    /**
     * Log text is written here only through EventQueue.invokeLater. Direct writes from other
     * threads would bypass that handoff.
     */
    public final JTextArea textLog = new JTextArea();
    // End of variables declaration//GEN-END:variables
}
