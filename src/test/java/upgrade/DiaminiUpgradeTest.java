package upgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as it joins itself: one launch of DiaminiUpgradeApp, its main view and the
 * static components it creates, against the board stand-in of stubs/ on /dev/ttyUSB9.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiaminiUpgradeTest
{
    static final File ESEMPIO = new File("src/File/example.hex");
    static final String COMPLETATA = "Programmazione completata – scollega il cavo'";
    static final List<String> ricevute = Collections.synchronizedList(new ArrayList<>());
    static Process scheda;
    static DiaminiUpgradeView view;

    /**
     * Static, so one folder serves the whole class: the file variants and the socat link in
     * ErroriProgrammazione all live here.
     */
    @TempDir
    static Path cartella;

    @BeforeAll
    static void Avvia() throws Exception
    {
        // The stand-in comes first: with no port at all the view would block on its dialog.
        AvviaScheda("1", "checksum");
        DiaminiUpgradeApp.main(new String[0]);
        // Polls rather than checks once, because the button may not exist or be showing yet when
        // main returns.
        Attendi(() -> DiaminiUpgradeView.BoardButton != null && DiaminiUpgradeView.BoardButton.isShowing());
        view = (DiaminiUpgradeView) DiaminiUpgradeApp.getApplication().getMainView();
    }

    @AfterAll
    static void Ferma()
    {
        FermaScheda();
    }

    @Test
    @Order(1)
    void Avvio()
    {
        assertEquals("Diamini Upgrade", view.getFrame().getTitle());
        assertEquals(new Dimension(320, 136), view.getComponent().getSize());
        assertEquals("Scegli file", DiaminiUpgradeView.ScegliFileButton.getText());
        assertEquals("Programma", DiaminiUpgradeView.BoardButton.getText());
        assertFalse(DiaminiUpgradeView.BoardButton.isEnabled());
        assertTrue(DiaminiUpgradeView.ProgressBar.isShowing());
        assertTrue(view.tScanner.isAlive());
    }

    @Test
    @Order(2)
    void ListaPorte() throws Exception
    {
        // Runs the port scan on the event thread and waits, so the combo box has been refilled
        // before its items are read.
        SwingUtilities.invokeAndWait(view::GetSystemPorts);
        List<String> porte = new ArrayList<>();
        for (int i = 0; i < DiaminiUpgradeView.PortaCom.getItemCount(); i++)
            porte.add(DiaminiUpgradeView.PortaCom.getItemAt(i));
        assertTrue(porte.contains("ttyUSB9"), porte.toString());
    }

    @Test
    @Order(3)
    void SceltaFile() throws Exception
    {
        Scegli(ESEMPIO);
        assertTrue(DiaminiUpgradeView.BoardButton.isEnabled());

        // Replacing the release digit of the header with a letter makes the file invalid: the view
        // shows an error dialog and leaves Programma disabled.
        Scegli(Variante("release_errata.hex", "1,ESEMPIO_REL1", "A,ESEMPIO_REL1"));
        assertEquals("File Upgrade errato", Rispondi(AttendiDialogo(), JOptionPane.OK_OPTION));
        assertFalse(DiaminiUpgradeView.BoardButton.isEnabled());
    }

    @Test
    @Order(4)
    void Programmazione() throws Exception
    {
        JOptionPane esito = Programma(ESEMPIO);
        assertEquals(100, DiaminiUpgradeView.ProgressBar.getValue());
        assertEquals(COMPLETATA, Rispondi(esito, JOptionPane.OK_OPTION));
        Ricevute(Richiesta(Blocco(1)));
    }

    /** The three bootloader replies to the who-are-you request, and a board already up to date. */
    @Test
    @Order(5)
    void RamiBootloader() throws Exception
    {
        AvviaScheda("0");
        assertEquals(COMPLETATA, Rispondi(Programma(ESEMPIO), JOptionPane.OK_OPTION));
        Ricevute(Richiesta(Blocco(0)));

        AvviaScheda("1", "nochecksum");
        assertEquals(COMPLETATA, Rispondi(Programma(ESEMPIO), JOptionPane.OK_OPTION));

        AvviaScheda("1", "checksum");
        assertEquals(COMPLETATA, Rispondi(Programma(ESEMPIO), JOptionPane.OK_OPTION));
        ricevute.clear();
        assertEquals("La scheda è già aggiornata. Continuare?", Rispondi(Programma(ESEMPIO), JOptionPane.NO_OPTION));
        Ricevute(List.of(":0000008080"));
    }

    @Test
    @Order(6)
    void ErroriProgrammazione() throws Exception
    {
        AvviaScheda("1", "checksum");
        File record_errato = Variante("record_errato.hex", "B2B998", "B2B999");
        assertEquals("Errore – ripetere senza scollegare il cavo", Rispondi(Programma(record_errato), JOptionPane.OK_OPTION));
        // Nothing is sent after the refused line, the second record.
        Ricevute(Richiesta(List.of(Blocco(1).get(0), Blocco(1).get(1).replace("B2B998", "B2B999"))));

        AvviaScheda("2", "checksum");
        // RegoleLeggiRigheUpgrade shows LeggiRigheUpgrade returns false for release 2 on this
        // file, which the view reports as unsupported.
        assertEquals("File Upgrade non supportato dalla scheda", Rispondi(Programma(ESEMPIO), JOptionPane.OK_OPTION));

        // A port with nobody behind it; FermaScheda stops it like the stand-in, even on failure.
        FermaScheda();
        // socat links one end of a pseudo-terminal pair at /dev/ttyUSB9 and the other into the
        // temp folder, where nothing reads or replies.
        scheda = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB9", "pty,raw,echo=0,link=" + cartella.resolve("muta")).start();
        Attendi(() -> new File("/dev/ttyUSB9").exists());
        assertEquals("Mancata comunicazione", Rispondi(Programma(ESEMPIO), JOptionPane.OK_OPTION));
    }

    @Test
    @Order(7)
    void RegoleLeggiRigheUpgrade() throws Exception
    {
        // LeggiRigheUpgrade reads the static file_upgrade, so the test sets it directly instead of
        // going through the chooser.
        DiaminiUpgradeView.file_upgrade = ESEMPIO;
        assertTrue(DiaminiUpgradeThread.LeggiRigheUpgrade(0, true));
        assertTrue(DiaminiUpgradeThread.LeggiRigheUpgrade(1, false));
        assertFalse(DiaminiUpgradeThread.LeggiRigheUpgrade(2, false));

        // A header before the end record of the previous block.
        DiaminiUpgradeView.file_upgrade = Variante("senza_fine.hex", ":00000001FF\n1,", "1,");
        assertFalse(DiaminiUpgradeThread.LeggiRigheUpgrade(0, true));

        // Records with no header at all are only for a release 0 bootloader.
        Path senza_intestazione = cartella.resolve("senza_intestazione.hex");
        // Only block 0's records and its end record, with no header line before them.
        Files.write(senza_intestazione, Blocco(0));
        DiaminiUpgradeView.file_upgrade = senza_intestazione.toFile();
        assertTrue(DiaminiUpgradeThread.LeggiRigheUpgrade(0, false));
        assertFalse(DiaminiUpgradeThread.LeggiRigheUpgrade(1, false));
    }

    @Test
    @Order(8)
    void RegoleFrame()
    {
        SerialFrames frame = new SerialFrames();
        // Example: three bytes at offset 0 are copied and 0x0A is appended, giving frameLength 4.
        frame.SerialeUpgrade(0, 3, new byte[] {':', '0', '1'});
        assertEquals(4, frame.frameLength);
        assertArrayEquals(new byte[] {':', '0', '1', 0x0A}, Arrays.copyOf(frame.modbusOutFrame, 4));

        CheckResponse risposta = new CheckResponse();
        // With 4 as first argument only a length of 9 is accepted; one byte fewer or more gives
        // -1.
        assertEquals(0, risposta.checkWriteRegFrame(4, 9, new byte[9]));
        assertEquals(-1, risposta.checkWriteRegFrame(4, 8, new byte[8]));
        assertEquals(-1, risposta.checkWriteRegFrame(4, 10, new byte[10]));
    }

    /** The counter thread runs on its own thread, and waitThread waits for its end. */
    @Test
    @Order(9)
    void ThreadContatore()
    {
        ThredCounter contatore = new ThredCounter();
        contatore.startThread();
        contatore.waitThread();
        assertEquals(Thread.State.TERMINATED, contatore.getState());
        assertTrue(contatore.stop && !contatore.start);
    }

    /** Chooses the file through Scegli file and its chooser, as the user does. */
    static void Scegli(File file) throws Exception
    {
        Attendi(DiaminiUpgradeView.ScegliFileButton::isEnabled);
        // invokeLater, not invokeAndWait: the click opens a modal chooser that blocks its event
        // until closed, so waiting here would never return.
        SwingUtilities.invokeLater(DiaminiUpgradeView.ScegliFileButton::doClick);
        // One-element array so the polling lambda can store what it finds.
        JFileChooser[] chooser = new JFileChooser[1];
        Attendi(() -> (chooser[0] = Cerca(JFileChooser.class)) != null);
        SwingUtilities.invokeAndWait(() -> {
            chooser[0].setSelectedFile(file.getAbsoluteFile());
            chooser[0].approveSelection();
        });
        // Runs after ScegliFile has returned, or inside its error dialog.
        SwingUtilities.invokeAndWait(() -> {});
    }

    /** Chooses the file, then presses Programma on ttyUSB9; returns the dialog that ends the run. */
    static JOptionPane Programma(File file) throws Exception
    {
        Scegli(file);
        SwingUtilities.invokeAndWait(() -> DiaminiUpgradeView.PortaCom.setSelectedItem("ttyUSB9"));
        // Cleared just before the click, so Ricevute sees only this run's lines.
        ricevute.clear();
        SwingUtilities.invokeLater(DiaminiUpgradeView.BoardButton::doClick);
        return AttendiDialogo();
    }

    static JOptionPane AttendiDialogo() throws Exception
    {
        JOptionPane[] dialogo = new JOptionPane[1];
        Attendi(() -> (dialogo[0] = Cerca(JOptionPane.class)) != null);
        return dialogo[0];
    }

    /** Answers the dialog and returns its message. */
    static String Rispondi(JOptionPane dialogo, int valore) throws Exception
    {
        // Setting the value closes the modal dialog and lets the blocked program code continue;
        // the message is read afterwards.
        SwingUtilities.invokeAndWait(() -> dialogo.setValue(valore));
        return dialogo.getMessage().toString();
    }

    static <T> T Cerca(Class<T> tipo)
    {
        // Searches only visible dialogs, depth first, and returns the first component of the type.
        for (Window finestra : Window.getWindows())
            if (finestra instanceof JDialog && finestra.isShowing())
            {
                T trovato = Cerca(finestra, tipo);
                if (trovato != null)
                    return trovato;
            }
        return null;
    }

    static <T> T Cerca(Container contenitore, Class<T> tipo)
    {
        for (Component componente : contenitore.getComponents())
        {
            if (tipo.isInstance(componente))
                return tipo.cast(componente);
            if (componente instanceof Container)
            {
                T trovato = Cerca((Container) componente, tipo);
                if (trovato != null)
                    return trovato;
            }
        }
        return null;
    }

    static void Attendi(BooleanSupplier condizione) throws InterruptedException
    {
        // At most 300 checks 100 ms apart, about 30 seconds before the test fails.
        for (int i = 0; i < 300; i++)
        {
            if (condizione.getAsBoolean())
                return;
            Thread.sleep(100);
        }
        fail("attesa scaduta");
    }

    /** The records of the example's block for the release, end record included. */
    static List<String> Blocco(int release) throws Exception
    {
        List<String> righe = Files.readAllLines(ESEMPIO.toPath());
        int inizio = 0;
        while (!righe.get(inizio++).startsWith(release + ","));
        // Example: header at index 5 and end record at index 12 give inizio 6, indexOf 6,
        // subList(6, 13), end record included.
        return righe.subList(inizio, inizio + righe.subList(inizio, righe.size()).indexOf(":00000001FF") + 1);
    }

    /** What the board receives for a block: the who-are-you request, then the records. */
    static List<String> Richiesta(List<String> record)
    {
        List<String> richiesta = new ArrayList<>(List.of(":0000008080"));
        richiesta.addAll(record);
        return richiesta;
    }

    /** The lines the stand-in has printed as received; it prints each before it replies. */
    static void Ricevute(List<String> attese) throws InterruptedException
    {
        // Waits for at least as many lines, then requires an exact match, so extra lines fail too.
        Attendi(() -> ricevute.size() >= attese.size());
        assertEquals(attese, ricevute);
    }

    /** The example with one text replaced, written to the test's folder. */
    static File Variante(String nome, String testo, String sostituto) throws Exception
    {
        Path variante = cartella.resolve(nome);
        // Replaces every occurrence of the text, not just the first.
        Files.writeString(variante, Files.readString(ESEMPIO.toPath()).replace(testo, sostituto));
        return variante.toFile();
    }

    static void AvviaScheda(String... opzioni) throws Exception
    {
        FermaScheda();
        List<String> comando = new ArrayList<>(List.of("bash", "stubs/board.sh"));
        comando.addAll(Arrays.asList(opzioni));
        // Standard error is merged in so startup errors appear in the echoed output.
        scheda = new ProcessBuilder(comando).redirectErrorStream(true).start();
        BufferedReader uscita = new BufferedReader(new InputStreamReader(scheda.getInputStream()));
        String riga;
        // Echoes the startup output until the ready line, so the port exists before the test uses
        // it.
        while ((riga = uscita.readLine()) != null && !riga.startsWith("pronta"))
            System.out.println(riga);
        assertTrue(riga != null, "la scheda non parte");
        Thread lettore = new Thread(() -> {
            try
            {
                for (String r; (r = uscita.readLine()) != null; )
                    if (r.startsWith("ricevuta "))
                        ricevute.add(r.substring(9));
            }
            catch (Exception e)
            {
            }
        });
        // Daemon, so this reader never keeps the JVM alive after the tests.
        lettore.setDaemon(true);
        lettore.start();
    }

    static void FermaScheda()
    {
        if (scheda == null)
            return;
        // Descendants are collected while the shell is still alive, so processes it started are
        // stopped together with it.
        List<ProcessHandle> processi = new ArrayList<>(scheda.descendants().toList());
        processi.add(scheda.toHandle());
        processi.forEach(ProcessHandle::destroy);
        processi.forEach(p -> p.onExit().join());
        scheda = null;
    }
}
