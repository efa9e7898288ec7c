/*
 * Builds the upgrade window and turns the user's clicks into settings that a DiaminiUpgradeThread
 * acts on. The constructor lays out the widgets, fills the serial-port combo and starts the
 * Scanner thread once. ScegliFile lets the user pick a .hex file and enables BoardButton only when
 * LeggiRigheUpgrade accepts it. BoardButton runs Connetti, which copies the chosen port, a timeout
 * and a baud rate into Scanner and then raises its startTest flag. Most widgets and the chosen
 * file are public static fields, so they can be reached without a reference to this view.
 */
package upgrade;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame.
 */
public class DiaminiUpgradeView extends FrameView implements ActionListener, MouseListener{

    private boolean flag_file = false;
    /**
     * Runs Connetti. It starts disabled, ScegliFile enables it only when the picked file is
     * accepted, and Connetti disables it again while it hands a request over.
     */
    public static JButton BoardButton;
    private JPanel PannelloStart;
    public static JLabel Percentuale;
    /**
     * Holds system port names as jSerialComm reports them, and is rebuilt on each mouse click.
     */
    public static JComboBox<String> PortaCom;
    public static JProgressBar ProgressBar;
    public static JButton ScegliFileButton;
    private JButton StartButton;
    private JButton StartStopButton;
    public static JTextField StatoBoot; 
    public static JTextField TipoBoot;
    public static JLabel crc_file;
    public static JPanel crc_file_box; 
    public static JLabel crc_scheda;
    public static JPanel crc_scheda_box;
    private JFileChooser fileChooser;
    private JPanel jPanel2;
    private JPanel jPanel6;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JTextArea jTextArea1;
    private TextField nameFile;
    public static JTextPane jTextPane2;


    
    /**
     * Field initializers run right after super(app), so Scanner and tScanner already exist here.
     * initComponents must run before any use of the static widgets, because it is what assigns
     * them.
     */
    public DiaminiUpgradeView(SingleFrameApplication app) {
        super(app);
        initComponents();
        getFrame().setResizable(false);
        
        // The path is resolved against the process working directory. Toolkit.getImage loads
        // lazily and does not throw, so a missing file just yields an image that never loads.
        java.awt.Image icona = Toolkit.getDefaultToolkit().getImage("./Lib/titolo.png");
        java.awt.Image newimg = icona.getScaledInstance(600, 300,java.awt.Image.SCALE_DEFAULT);
        getFrame().setIconImage(newimg);

        
        GetSystemPorts();
        
        // Undoes states that initComponents set: the start panel is hidden and the progress bar's
        // painted text, switched on there, is switched off.
        PannelloStart.setVisible(false);
        nameFile.setVisible(true);
        // Stays null until ScegliFile accepts a file.
        file_upgrade = null;
        Percentuale.setVisible(false);
        ProgressBar.setStringPainted(false);
        GetSystemPorts();
        // The scanner thread runs for the life of the window. A Thread can be started only once,
        // so each new view starts its own thread with its own Scanner.
        tScanner.start();
    }
 
    
    
    
    /**
     * Rebuilds PortaCom from the ports jSerialComm reports right now, by system port name. With
     * none, the combo stays empty and a modal message blocks until it is dismissed. This also runs
     * on every click on PortaCom. Afterwards the port selected before stays selected if it is still
     * listed; else the first port is, because adding to an empty model selects that item.
     */
    @Action
    public void GetSystemPorts()
    {
        int count = 0;
        // Read before removeAllItems, which empties the model and clears the selection.
        Object scelta = PortaCom.getSelectedItem();
        PortaCom.removeAllItems();
        // The ports are enumerated again on every call, so devices plugged in after startup appear
        // on the next click.
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] portNames = new String[ports.length];
        count = ports.length;
        for (int i = 0; i < ports.length; i++) {
            portNames[i] = ports[i].getSystemPortName();
        }
        
        if (count == 0)
        {
            showDialog("Nessuna seriale dispoonibile");
        }
        else
        {

            for (int i = 0; i < ports.length; i++) 
            {
                PortaCom.addItem(portNames[i]);
            }  
            if (scelta != null)
                PortaCom.setSelectedItem(scelta);
        }
    }
    
    
    /**
     * Registered in the action map under its method name, but it does nothing when invoked.
     */
    @Action
    public void NotifyT()
    {
    }

    
    /**
     * Lets the user pick a .hex file and decides from it whether BoardButton may be used.
     * Cancelling changes nothing: file_upgrade, prec_path_file and the button keep their values.
     */
    @Action
    public void ScegliFile() {
        
        String nome_file_full = ""; 
        String path_default_0 = "/src/File";
        String path_default_1 = "\\src\\File\\";
        String path_default = "." + path_default_0;
        // Opens at prec_path_file. After the first pick this holds a file path, and JFileChooser
        // then starts in that file's parent folder.
        JFileChooser fileChooser = new JFileChooser(prec_path_file);
        // With the accept-all filter off, only the .hex filter is offered, so only folders and
        // files ending in .hex are listed.
        fileChooser.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("*.hex", "hex");
        fileChooser.addChoosableFileFilter(filter);
        String valore_crc = "";
        
        int status = fileChooser.showOpenDialog(null);
        if (status == fileChooser.APPROVE_OPTION) { 	// jeżeli został wybrany plik o odpowiednim formacie
            // Set before the LeggiRigheUpgrade call below, which is given no file argument.
            file_upgrade = fileChooser.getSelectedFile();
        	nome_file_full = file_upgrade.getAbsolutePath();
        	prec_path_file = nome_file_full;
			// This result, kept in the thread class's static flag_file, alone decides whether the
			// board button is usable. A later bad pick disables the button again.
			DiaminiUpgradeThread.flag_file = DiaminiUpgradeThread.LeggiRigheUpgrade(0,true);
			BoardButton.setEnabled(DiaminiUpgradeThread.flag_file);
			
			if (! DiaminiUpgradeThread.flag_file)
			{
				showDialog("File Upgrade errato");
			}
        }


    }

    
    /**
     * Hands a connection request to Scanner. It acts only while startTest is false, so a click
     * while a request is pending does nothing.
     */
    @Action
    public void Connetti()
    {
        boolean ok_dati = false;

        
        if (!Scanner.startTest)
        {
            
            // Disabled first, so no second request can be issued while this one is being handed
            // over. It is enabled again only on the failure path below.
            BoardButton.setEnabled(false);
            
            ok_dati = true;
            try
            {
                // With an empty combo, getSelectedItem returns null and toString throws. The catch
                // turns this into ok_dati false, so startTest stays false; the button is enabled
                // again and the user is told.
                Scanner.commPortName = PortaCom.getSelectedItem().toString();
                // Fixed values, 2000 for timeOut and 38400 for Baud, chosen independently of any
                // user input.
                Scanner.timeOut = 2000;
                Scanner.Baud = 38400;
            }
            catch(Exception e)
            {
                ok_dati = false;
                BoardButton.setEnabled(true);
                showDialog("Nessuna seriale dispoonibile");
            }
            
        }
        
        if (ok_dati)
        {
            // Raised last, after the port name, timeout and baud are in place, so anything
            // watching startTest sees complete parameters.
            Scanner.startTest = true;
        }

    }
    
   
    /**
     * Shows a modal message with no parent, so it centres on the screen and blocks the caller
     * until dismissed. Being static, it can be called without a view reference.
     */
    @Action
    static public void showDialog(String msg)
     {
         JOptionPane.showMessageDialog(null, 
                     msg);
     }   

    
    /**
     * Creates every widget, assigns the static ones and places them with AbsoluteLayout. Texts,
     * fonts and colours come from the application ResourceMap, keyed by component name and
     * property.
     */
    private void initComponents()
    {
        fileChooser = new JFileChooser();
        JPanel MainPanel = new JPanel();
        PannelloStart = new JPanel();
        StartStopButton = new JButton();
        jPanel2 = new JPanel();
        StartButton = new JButton();
        crc_file_box = new JPanel();
        crc_file = new JLabel();
        crc_scheda_box = new JPanel();
        crc_scheda = new JLabel();
        TipoBoot = new JTextField();
        StatoBoot = new JTextField();
        jPanel6 = new JPanel();
        ScegliFileButton = new JButton();
        nameFile = new TextField();
        BoardButton = new JButton();
        ProgressBar = new JProgressBar();
        jSeparator1 = new JSeparator();
        Percentuale = new JLabel();
        PortaCom = new JComboBox<>();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        fileChooser.setFileFilter(null);
        fileChooser.setName("fileChooser"); // NOI18N

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(upgrade.DiaminiUpgradeApp.class).getContext().getResourceMap(DiaminiUpgradeView.class);
        MainPanel.setBackground(resourceMap.getColor("MainPanel.background")); // NOI18N
        MainPanel.setEnabled(false);
        MainPanel.setMaximumSize(new java.awt.Dimension(320, 136));
        MainPanel.setMinimumSize(new java.awt.Dimension(320, 136));
        MainPanel.setName("MainPanel"); // NOI18N
        MainPanel.setPreferredSize(new java.awt.Dimension(320, 136));
        MainPanel.setRequestFocusEnabled(false);
        MainPanel.setVerifyInputWhenFocusTarget(false);
        // AbsoluteConstraints take x, y, width and height in pixels, and -1 keeps the component's
        // preferred size in that dimension.
        MainPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        PannelloStart.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("PannelloStart.border.title"))); // NOI18N
        PannelloStart.setName("PannelloStart"); // NOI18N
        PannelloStart.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        StartStopButton.setFont(resourceMap.getFont("StartStopButton.font")); // NOI18N
        StartStopButton.setText(resourceMap.getString("StartStopButton.text")); // NOI18N
        StartStopButton.setEnabled(false);
        StartStopButton.setHorizontalTextPosition(SwingConstants.CENTER);
        StartStopButton.setName("StartStopButton"); // NOI18N
        // This view is the listener, and actionPerformed routes the event by its source.
        StartStopButton.addActionListener(this);
        PannelloStart.add(StartStopButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 30, 90, -1));

        MainPanel.add(PannelloStart, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 430, 260, 100));

        jPanel2.setBorder(BorderFactory.createTitledBorder(""));
        jPanel2.setName("jPanel2"); // NOI18N
        jPanel2.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // Maps each @Action method of this view to a Swing Action by method name; setAction then
        // makes the button call that method.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(upgrade.DiaminiUpgradeApp.class).getContext().getActionMap(DiaminiUpgradeView.class, this);
        StartButton.setAction(actionMap.get("Scrivi")); // NOI18N
        StartButton.setFont(resourceMap.getFont("StartButton.font")); // NOI18N
        // setText after setAction replaces the label that the Action supplied.
        StartButton.setText(resourceMap.getString("StartButton.text")); // NOI18N
        StartButton.setEnabled(false);
        StartButton.setName("StartButton"); // NOI18N
        jPanel2.add(StartButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 160, 40));

        MainPanel.add(jPanel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 340, 610, 60));

        crc_file_box.setBackground(resourceMap.getColor("crc_file_box.background")); // NOI18N
        crc_file_box.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        crc_file_box.setName("crc_file_box"); // NOI18N
        crc_file_box.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        crc_file.setName("crc_file"); // NOI18N
        crc_file_box.add(crc_file, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 0, -1, 20));

        MainPanel.add(crc_file_box, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 140, 150, 21));

        crc_scheda_box.setBackground(resourceMap.getColor("crc_scheda_box.background")); // NOI18N
        crc_scheda_box.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        crc_scheda_box.setName("crc_scheda_box"); // NOI18N
        crc_scheda_box.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        crc_scheda.setText(resourceMap.getString("crc_scheda.text")); // NOI18N
        crc_scheda.setName("crc_scheda"); // NOI18N
        crc_scheda_box.add(crc_scheda, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 0, -1, 20));

        MainPanel.add(crc_scheda_box, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 140, 150, 22));

        TipoBoot.setBackground(resourceMap.getColor("TipoBoot.background")); // NOI18N
        TipoBoot.setText(resourceMap.getString("TipoBoot.text")); // NOI18N
        TipoBoot.setToolTipText(resourceMap.getString("TipoBoot.toolTipText")); // NOI18N
        TipoBoot.setBorder(null);
        TipoBoot.setName("TipoBoot"); // NOI18N
        MainPanel.add(TipoBoot, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 240, 195, 15));

        StatoBoot.setBackground(resourceMap.getColor("StatoBoot.background")); // NOI18N
        StatoBoot.setToolTipText(resourceMap.getString("StatoBoot.toolTipText")); // NOI18N
        StatoBoot.setBorder(null);
        StatoBoot.setName("StatoBoot"); // NOI18N
        MainPanel.add(StatoBoot, new org.netbeans.lib.awtextra.AbsoluteConstraints(218, 240, 220, 15));

        jPanel6.setBackground(resourceMap.getColor("jPanel6.background")); // NOI18N
        jPanel6.setName("jPanel6"); // NOI18N
        jPanel6.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        MainPanel.add(jPanel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 290, 620, -1));

        ScegliFileButton.setAction(actionMap.get("ScegliFile")); // NOI18N
        ScegliFileButton.setBackground(resourceMap.getColor("ScegliFileButton.background")); // NOI18N
        ScegliFileButton.setFont(resourceMap.getFont("ScegliFileButton.font")); // NOI18N
        ScegliFileButton.setText(resourceMap.getString("ScegliFileButton.text")); // NOI18N
        ScegliFileButton.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, resourceMap.getColor("ScegliFileButton.border.highlightInnerColor"), resourceMap.getColor("ScegliFileButton.border.shadowOuterColor"), resourceMap.getColor("ScegliFileButton.border.shadowInnerColor"))); // NOI18N
        ScegliFileButton.setHorizontalTextPosition(SwingConstants.CENTER);
        ScegliFileButton.setName("ScegliFileButton"); // NOI18N
        MainPanel.add(ScegliFileButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 10, 140, 22));

        nameFile.setFont(resourceMap.getFont("nameFile.font")); // NOI18N
        nameFile.setName("nameFile"); // NOI18N
        MainPanel.add(nameFile, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 180, 350, 20));

        // Clicking runs Connetti. The button starts disabled, and ScegliFile enables it.
        BoardButton.setAction(actionMap.get("Connetti")); // NOI18N
        BoardButton.setBackground(resourceMap.getColor("BoardButton.background")); // NOI18N
        BoardButton.setFont(resourceMap.getFont("BoardButton.font")); // NOI18N
        BoardButton.setText(resourceMap.getString("BoardButton.text")); // NOI18N
        BoardButton.setActionCommand(resourceMap.getString("BoardButton.actionCommand")); // NOI18N
        BoardButton.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, resourceMap.getColor("BoardButton.border.highlightInnerColor"), resourceMap.getColor("BoardButton.border.shadowOuterColor"), resourceMap.getColor("BoardButton.border.shadowInnerColor"))); // NOI18N
        BoardButton.setEnabled(false);
        BoardButton.setName("BoardButton"); // NOI18N
        MainPanel.add(BoardButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 50, 300, 50));

        ProgressBar.setBackground(resourceMap.getColor("ProgressBar.background")); // NOI18N
        ProgressBar.setFont(resourceMap.getFont("ProgressBar.font")); // NOI18N
        ProgressBar.setForeground(resourceMap.getColor("ProgressBar.foreground")); // NOI18N
        ProgressBar.setToolTipText(resourceMap.getString("ProgressBar.toolTipText")); // NOI18N
        ProgressBar.setName("ProgressBar"); // NOI18N
        ProgressBar.setRequestFocusEnabled(false);
        ProgressBar.setString(resourceMap.getString("ProgressBar.string")); // NOI18N
        // The constructor switches this text painting off again after initComponents returns.
        ProgressBar.setStringPainted(true);
        MainPanel.add(ProgressBar, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 110, 270, 20));

        jSeparator1.setName("jSeparator1"); // NOI18N
        MainPanel.add(jSeparator1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 40, 300, 10));

        Percentuale.setText(resourceMap.getString("Percentuale.text")); // NOI18N
        Percentuale.setName("Percentuale"); // NOI18N
        MainPanel.add(Percentuale, new org.netbeans.lib.awtextra.AbsoluteConstraints(285, 110, -1, 20));

        PortaCom.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, resourceMap.getColor("PortaCom.border.highlightInnerColor"), resourceMap.getColor("PortaCom.border.shadowOuterColor"), resourceMap.getColor("PortaCom.border.shadowInnerColor"))); // NOI18N
        PortaCom.setName("PortaCom"); // NOI18N
        // Clicks on the combo reach mouseClicked, which refreshes the port list.
        PortaCom.addMouseListener(this);
        MainPanel.add(PortaCom, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 140, 22));

        MainPanel.getAccessibleContext().setAccessibleName(resourceMap.getString("MainPanel.AccessibleContext.accessibleName")); // NOI18N
        MainPanel.getAccessibleContext().setAccessibleDescription(resourceMap.getString("MainPanel.AccessibleContext.accessibleDescription")); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane1.setViewportView(jTextArea1);

        setComponent(MainPanel);
    }

    /**
     * Only StartStopButton registers this listener; the other buttons work through actions from
     * the action map.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == StartStopButton) {
            StartStopButtonActionPerformed(evt);
        }
    }

    /**
     * Only PortaCom registers this view as a mouse listener.
     */
    @Override
    public void mouseClicked(MouseEvent evt) {
        if (evt.getSource() == PortaCom) {
            PortaComMouseClicked(evt);
        }
    }

    @Override
    public void mouseEntered(MouseEvent evt) {
    }

    @Override
    public void mouseExited(MouseEvent evt) {
    }
    @Override
    public void mousePressed(MouseEvent evt) {
    }
    @Override
    public void mouseReleased(MouseEvent evt) {
    }


    /**
     * Empty, so clicks on StartStopButton, which starts disabled, have no effect.
     */
    private void StartStopButtonActionPerformed(ActionEvent evt) {
    }


    /**
     * Refreshing on click picks up ports attached since the last scan, and GetSystemPorts keeps
     * the current selection if that port is still present.
     */
    private void PortaComMouseClicked(MouseEvent evt) {
        GetSystemPorts();
    }

    private final Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0;

    public static boolean steady_Led;

    public SerialFrames MasterFrame = new SerialFrames();
    /**
     * Run by tScanner. Connetti writes its port, timing and startTest fields from the Swing thread
     * while that thread is running.
     */
    public DiaminiUpgradeThread Scanner = new DiaminiUpgradeThread();
    Thread tScanner = new Thread(Scanner);
    private JDialog aboutBox;
    private static JDialog dialogBox;
    
    
    public enum colore
    {
    	ROSSO,
    	VERDE,
    	NERO,
    	GRIGIO
    }
    
    
    /**
     * Starting point for the file dialog. ScegliFile overwrites it with the absolute path of the
     * last chosen file.
     */
    public String prec_path_file = "./src/File";
    /**
     * The chosen upgrade file, which is null until a pick is approved.
     */
    static public java.io.File file_upgrade;
    
}
