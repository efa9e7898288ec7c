// Stand-in for the board's bootloader: no board exists here, so this answers the upgrade protocol
// that DiaminiUpgradeThread speaks, on one end of the pseudo-terminal pair made by stubs/board.sh.
// Uso: java stubs/BoardStandIn.java <estremo pty> <release> [checksum]
//   release 0 = bootloader vecchio; "checksum" = the who-are-you reply carries the checksum of the
//   firmware it holds. Every line received is printed as "ricevuta <riga>".

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BoardStandIn
{
    public static void main(String[] args) throws IOException
    {
        int release = Integer.parseInt(args[1]);
        boolean riporta_checksum = args.length > 2 && args[2].equals("checksum");
        int checksum_firmware = 0;
        int somma = 0;
        StringBuilder riga = new StringBuilder();

        try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0]))
        {
            System.out.println("pronta: release " + release + (riporta_checksum ? " con checksum" : ""));
            for (int c; (c = in.read()) != -1; )
            {
                if (c != 0x0A)
                {
                    riga.append((char) c);
                    continue;
                }
                System.out.println("ricevuta " + riga);
                byte[] record = LeggiRecord(riga.toString());
                riga.setLength(0);
                byte[] risposta = {0x06};

                if (record == null)
                    risposta = new byte[] {0x15};
                else if (record[3] == (byte) 0x80) // :0000008080, chi sei?
                {
                    somma = 0;
                    if (release == 0)
                        risposta = new byte[] {0x06};
                    else if (riporta_checksum)
                        risposta = new byte[] {0x06, (byte) release, (byte) (checksum_firmware >> 8), (byte) checksum_firmware};
                    else
                        risposta = new byte[] {0x06, (byte) release};
                }
                else if (record[3] == 0x00) // dati
                {
                    for (int i = 4; i < record.length - 1; i++)
                        somma += record[i] & 0xFF;
                }
                else if (record[3] == 0x01) // fine upgrade
                {
                    checksum_firmware = somma & 0xFFFF;
                    if (release == 0)
                        risposta = new byte[] {0x06, 0x06};
                    else
                        risposta = new byte[] {0x06, (byte) (checksum_firmware >> 8), (byte) checksum_firmware};
                }
                out.write(risposta);
                out.flush();
            }
        }
    }

    /**
     * Intel HEX record :LLAAAATT...CC as bytes, or null when it is malformed or its checksum is
     * wrong.
     */
    private static byte[] LeggiRecord(String riga)
    {
        if (!riga.startsWith(":") || riga.length() < 11 || riga.length() % 2 == 0)
            return null;
        byte[] record = new byte[(riga.length() - 1) / 2];
        int somma = 0;
        try
        {
            for (int i = 0; i < record.length; i++)
            {
                record[i] = (byte) Integer.parseInt(riga.substring(1 + 2 * i, 3 + 2 * i), 16);
                somma += record[i];
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        if ((record[0] & 0xFF) != record.length - 5 || (somma & 0xFF) != 0)
            return null;
        return record;
    }
}
