/*
 * Drives a board's firmware upgrade over a serial port from a thread that loops forever through a
 * numbered state machine held in state_machine. When startTest becomes true the port is opened and
 * state 2 sends a fixed command whose reply gives the board's release and, in some reply forms,
 * its checksum. State 4 has LeggiRigheUpgrade load the upgrade file into the static file array and
 * pick the block for that release. State 5 sends the block's ':' lines one by one, and states 6,
 * 100 and 200 report the result, reset the UI and close the port. Every exchange goes through
 * TrasmettiModBusFrameUpgade, which calls TrasmettiModBusFrame; that method uses MasterFrame and
 * the static SerialRaw.offset and readBuffer, so only one exchange may run at a time.
 */
package upgrade;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JOptionPane;

public class DiaminiUpgradeThread implements Runnable
{
	Thread t;
	SerialFrames MasterFrame=new SerialFrames();
	   
	//variabili configurazione porta seriale
	public  String commPortName="";
	public 	int Baud=38400;					
	public	boolean parityEven=false;
	public 	boolean parityOdd=false;
	public 	boolean parityNone=false;
	public	boolean oneStopBit=false;
	public 	boolean twoStopBits=false;
    public  int	timeOut=2000;
	public	boolean flag_save=false;
	int		parity=0;
	/**
	 * Passed with parity, Baud and commPortName to SerialRaw.setCommPort each time startTest opens
	 * the port.
	 */
	int		stopBits=1;
	/**
	 * Static so the view can start or stop a run; state 5 checks it after each acknowledged line
	 * and state 200 clears it.
	 */
	public	static boolean startTest=false;
	public	static boolean prec_startTest=false;
	/**
	 * 0 resets progress, 1 idles waiting for startTest, 2/3 query the board, 4 loads the file, 5
	 * programs, 6 reports, 100 reports errors and falls into 200, which resets.
	 */
	private int	state_machine=0;
	public	int ritrasmissioni=0;
	public	final int	COM_UPGRADE=250;
	public	final int	COMANDO_TERM=1;
	public	final int	COMANDO_ERASE=2;
	public	final int	COMANDO_PROG=3;
	final int LINEA_UPGRADE=4;
	final int VER_FW_UPGRADE=37;
	final int VER_FW_APP=38;
	final int CHK_CODE=39;
	final int CRC_APP=40;
	final int CHK_ERASE_UPGRADE=41;
	public static byte  ERR_OK=0;
	public static byte  ERR_TIMEOUT=1;
	public static byte  ERR_IO=2;
	public static byte  ERR_LUNGHEZZA1=3;
	public static byte  ERR_DATI=6;
	public static byte  ERR_RISPOSTA=7;

	private boolean   ingresso_upgrade=false;
	private int ricevuti=0;
	private boolean filea=true;
	public  static  boolean passo_a=false;
	public static int righe_fatte = 0;
	public static int righe_da_fare = 0;
	public static int valore_barra= 0;
	
	/**
	 * With a value of 1, TrasmettiModBusFrameUpgade makes exactly one attempt per frame.
	 */
	final int MAX_RITRASMISSIONI=1;
	final int TIME_RETRASMISSIONE=60;
	final int ERR_FILE=1;
	private byte dati_tx[]= new byte[1024];
	/**
	 * Filled by TrasmettiModBusFrame as a count byte at index 0 followed by the received bytes
	 * from index 1.
	 */
	private byte dati_rx[]= new byte[0x400000];
	String nome_file_data123="";
	/**
	 * Holds the upgrade file one line per index, filled by LeggiRigheUpgrade and read by state 5;
	 * at most 80000 lines are kept.
	 */
	private static String file[] = new String [ 80000];
	private byte[] chk_code_scheda=new byte[10];
	private long prec_trasmissione = 0;
	/**
	 * While the file is read this is the next free index in file; once a block is chosen it is
	 * that block's line count.
	 */
	private static int righe_file;
	private int	righe_file_per_barra = 0;   
	private int	righe_file_fatte_per_barra=0;
	private int tentativi_connesione=0;
	private static int rel_scheda=0;
	private static int rel_file=0;
	String 	stringa_da_inviare="";
	private int risultato_comando=DiaminiUpgradeThread.ERR_OK;
	/**
	 * Set to 0x00100000 when the board returns no checksum; a two-byte checksum is at most 0xFFFF,
	 * so this value marks the case.
	 */
	private static int check_sum_scheda=0;
	private static int check_sum_file=0;
	public static boolean flag_file=false;
	/**
	 * Index in file of the first ':' line of the block chosen for the board's release.
	 */
	private static int riga_inizio_upgrade=0;
	private static int numero_righe_upgrade=0;
	
	
	
	/**
	* Richiede l'invio e la ricezione di un frame modbus.
	* Se byte_risposta e' 0 la ricezione termina quando non arrivano piu' byte,
	* altrimenti quando sono arrivati almeno byte_risposta byte o al timeout.
	*
	* @param subfunction int
	* @param dataLength int
	* @param dati byte[]
	* @param dati_r byte[]
	* @param byte_risposta int
	* @param timeout int
	* @return byte
	*/
	private byte TrasmettiModBusFrame(int subfunction,int dataLength,byte[] dati, byte[] dati_r, int byte_risposta,int timeout)
		{
		// Result codes: ERR_OK when a reply (even a partial one) arrived, ERR_TIMEOUT when no byte
		// arrived, ERR_IO on any exception.
		byte ret_val = DiaminiUpgradeThread.ERR_OK;
		int prec_offset=0;
		final int DELTA_TIMEOUT=5;
		
		timeOut=timeout;
		boolean flag_timeout = false;
      
		try
		{
			//prepara il frame Modbus di comando da inviare alla scheda
			MasterFrame.SerialeUpgrade(0, dataLength, dati);   
			// Reset before the write so the count measures only this reply.
			SerialRaw.offset=0;

			for (int i=0;i<1024;i++) 	//pulisce la prima parte del buffer
			{
				dati_rx[i]=0;
				SerialRaw.readBuffer[i]=0;
			}

			//scrive il frame Modbus sulla seriale
			SerialRaw.writeToPort(MasterFrame.modbusOutFrame,MasterFrame.frameLength);			
			SleepTime(DELTA_TIMEOUT);

			flag_timeout=false;
			//aspetta risposta
			int repeatWait=timeOut/DELTA_TIMEOUT;

			for (;;)
			{
				// With a byte count the wait ends once that many bytes are in; a shorter reply is
				// still returned when the ticks run out.
				if(byte_risposta!=0)
				{
					if(SerialRaw.offset >= byte_risposta ) break;
				}
				else  //nel caso di lunghezza_pacchetto_rx=0 esce se nel ciclo successivo non sono arrivati altri byte
					if(prec_offset!=SerialRaw.offset)
					{
					 prec_offset=SerialRaw.offset;
					 repeatWait=1;
					}

			SleepTime(DELTA_TIMEOUT);
			if (repeatWait > 0)
				repeatWait--;
				// This check is separate from the decrement above and runs on every pass; the wait
				// times out only when nothing at all was received.
				if (repeatWait==0)
				{
					if (SerialRaw.offset==0) flag_timeout=true;
					break;
				}

      		}

			if (flag_timeout) {ret_val=DiaminiUpgradeThread.ERR_TIMEOUT;return ret_val;}



			int i;
			if (SerialRaw.offset>0)
				{
				// Only the low 8 bits of the count fit; callers switch on this byte to tell reply
				// forms apart.
				dati_r[0] = (byte)(SerialRaw.offset & 0x00FF);
				for (i=0;i<SerialRaw.offset;i++)
					dati_r[i+1] = SerialRaw.readBuffer[i];

      				}

      		return ret_val;
    		}

		catch (Exception e)
			{
			// Any failure, such as a port write error or a reply too long for dati_r, is reported
			// as ERR_IO.
			ret_val=DiaminiUpgradeThread.ERR_IO;
      		}
      	return ret_val;
    }
	
	
	/**
	 * Sends a frame and retries up to MAX_RITRASMISSIONI times, returning true only when
	 * TrasmettiModBusFrame reports ERR_OK.
	 */
	private boolean TrasmettiModBusFrameUpgade(int subfunctionNr,int dataLength,byte[] dati, byte[] dati_r,int byte_risposta,int timeout)
	{
		byte ret=DiaminiUpgradeThread.ERR_OK;
		boolean ret_val=false;


		long time_seriale=System.currentTimeMillis();
		timeOut=timeout;

		int time_retra=TIME_RETRASMISSIONE;

		int numero_ritra=MAX_RITRASMISSIONI;

		ritrasmissioni=0;
		while (ritrasmissioni<numero_ritra)
		{
				ret=DiaminiUpgradeThread.ERR_OK;
				ret=TrasmettiModBusFrame(subfunctionNr,dataLength,dati,dati_r,byte_risposta,timeout);

				if(ret==DiaminiUpgradeThread.ERR_OK)
				{
					//non ci sono stati errori
					ret_val=true;
					break;
				}

		ritrasmissioni++;
		}
		return ret_val;
	}
	
	@Override
	public void run()
	{
		
		
		int		i;
		int		j;
		
		while  (true)
		{
		    // Runs on every loop pass, so the file and port controls stay disabled for as long as
		    // a run is active.
		    if(startTest)
		    	DiaminiUpgradeView.ScegliFileButton.setEnabled(false);
		    else
		    	DiaminiUpgradeView.ScegliFileButton.setEnabled(true);
		    
		    DiaminiUpgradeView.PortaCom.setEnabled(!startTest);

		    switch(state_machine)
		    {
		    	case 0:
		    	{
		    		
		    		state_machine=1;

		    		// inizializzazione variabili
		    		righe_file_fatte_per_barra=0;

		    		DiaminiUpgradeView.ProgressBar.setValue(righe_file_fatte_per_barra);
		    		
		    		break;
		    	}
			
		    	// States 1 and 1000 leave the switch to reach the startTest check below; every
		    	// other state uses continue and skips it.
		    	case 1:
		    	case 1000:
		    	{
		    		break;
		    	}

		    	case 2:
		    	case 3:
		    	{
		    		DiaminiUpgradeView.crc_scheda.setText("");
		    		DiaminiUpgradeView.crc_file.setText("");

		    		stringa_da_inviare = ":0000008080";
		    		CaricaStringa(stringa_da_inviare, dati_tx);
					
					valore_barra= 0;
		    		DiaminiUpgradeView.ProgressBar.setValue(valore_barra);
		    		
		    		
		    		// Set before sending, so state 4 follows whenever any reply arrives, whatever
		    		// risultato_comando ends up holding.
		    		state_machine = 4;
			    
		    		risultato_comando = ERR_RISPOSTA;
		    		if (TrasmettiModBusFrameUpgade(0,stringa_da_inviare.length(),dati_tx, dati_rx,4,2000))
		    		{
		    			// Switches on the number of bytes received; the first received byte, at
		    			// index 1, must be 0x06 in every accepted form.
		    			switch(dati_rx[0])
		    			{
		    				case 1:  // COM_OK_noUPG -> ERASE di upgrade senza relase file
		    				{
		    					if (dati_rx[1] == 0x06)
		    					{
		    						risultato_comando = ERR_OK;
		    						check_sum_scheda = 0x00100000; 
		    						rel_scheda=0;
		    					}
		    					break;
		    				}
		    				case 2:	//COM_OK_UPG  -> Erase di UPG smart con ritorno release
		    				{
		    					if (dati_rx[1] == 0x06)
		    					{
		    						rel_scheda = ByteToInt(dati_rx[2]);
		    						check_sum_scheda = 0x00100000; 
		    						risultato_comando = ERR_OK;
		    					}
		    					break;
		    				}
		    				case 4:	//COM_OK_UPG  -> Erase di UPG smart con ritorno release e checksum
		    				{
		    					if (dati_rx[1] == 0x06)
		    					{
		    						
		    						rel_scheda = ByteToInt(dati_rx[2]);
		    						// Bytes 3 and 4 form the checksum high byte first, e.g. 0x12
		    						// and 0x34 give 0x1234.
		    						check_sum_scheda = (ByteToInt(dati_rx[3])<<8);
		    						check_sum_scheda += ByteToInt(dati_rx[4]);
		    						risultato_comando = ERR_OK;
		    					}
	    						break;
		    				}
		    				default:
		    				{
		    					risultato_comando = ERR_RISPOSTA;
		    					break;
		    				}
		    			}
		    			//mostra il checksum della scheda solo se restituito dalla scheda
			    		if(	check_sum_scheda != 0x00100000 )
			    			DiaminiUpgradeView.crc_scheda.setText( String.valueOf( "Checksum Scheda: " + DiaminiUpgradeThread.CheckSumToAsciiHex( check_sum_scheda ) ) );
			    		else
			    			DiaminiUpgradeView.crc_scheda.setText( String.valueOf( "" ) );
		    			
		
		    		}
		    		else
		    		{
		    			risultato_comando = ERR_TIMEOUT;
		    			
		    			state_machine=100;
		    		}
		    		continue;
		    	}

		    	case 4:
		    	{
		    		// trovato info versione FW
		    		if(LeggiRigheUpgrade(rel_scheda,false)==false)
		    		{
		    			DiaminiUpgradeView.showDialog("File Upgrade non supportato dalla scheda" );

		        		state_machine=200;
		        		continue;
		        	}

		    		DiaminiUpgradeView.crc_file.setText(String.valueOf( "Checksum File: " + CheckSumToAsciiHex(check_sum_file) ) );
		    		
		    		// Asks for confirmation only when the board's checksum already equals the
		    		// file's; when the board gave no checksum its sentinel rarely matches and
		    		// programming starts directly.
		    		if(check_sum_scheda==check_sum_file)
		    			if( JOptionPane.showConfirmDialog(null, "La scheda è già aggiornata. Continuare?", "Attenzione", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
		    				state_machine=5;
		    			else
		    			{
		    				state_machine=200;
		    				continue;
		    			}
		    		else
		    			state_machine=5;
		    			
		    		continue;
		    	}
		    	case 5:
		    	{
		    		// righe_file includes blank and ';' lines in the block, which are not sent, so
		    		// the percentage can stay below 100.
		    		int limite=(riga_inizio_upgrade+righe_file);
		    		int numero_byte_risposta=1;
		    		int timeout=100;
		    		boolean vista_fine_upgrade=false;
		    		righe_da_fare=righe_file;
		    		righe_fatte=0;
		    		boolean ultima_riga=false;
		    		 char[] riga_byte;
		    		DiaminiUpgradeView.ProgressBar.setEnabled(true);
		    		DiaminiUpgradeView.Percentuale.setText("0%");
		    		DiaminiUpgradeView.Percentuale.setVisible(true);
		    		DiaminiUpgradeView.ProgressBar.setStringPainted(true);
		    		
		    		for(i=riga_inizio_upgrade; i<limite; i++){
		    			if(file[i].length()!=0){
		    				riga_byte = file[i].toCharArray();	
		    				if(riga_byte[0]==':'){
		    					for(j=0; j<file[i].length();j++){
		    						dati_tx[j]=(byte)riga_byte[j];
		    					}
		    					risultato_comando = ERR_RISPOSTA;
		    					
		    					if(file[i].equals(":00000001FF")){
		    						// The end line waits up to 2400 ms for four bytes, while data
		    						// lines wait 100 ms for a single acknowledgement.
		    						ultima_riga=true;
		    						numero_byte_risposta=4;
		    						timeout=2400;
		    					}
		    					if(TrasmettiModBusFrameUpgade(0,file[i].length(),dati_tx, dati_rx,numero_byte_risposta,timeout)){
		    						if(!ultima_riga){
		    							// A data line is accepted only as a one-byte reply equal
		    							// to 0x06.
		    							if(dati_rx[1] == 0x06 && dati_rx[0] ==1){
		    								risultato_comando = ERR_OK;
		    								righe_fatte++;
		    							}else{
		    								risultato_comando = ERR_RISPOSTA;
		    							}
		    						}else{
		    							vista_fine_upgrade=true;
		    							//versione vecchia bootloader
		    							if(rel_scheda==0){
		    								// A release-0 board replies with two bytes, 0x06 and
		    								// 6, and returns no checksum, so the file's checksum
		    								// is taken as the board's.
		    								if(dati_rx[1] == 0x06 && dati_rx[2] ==6 && dati_rx[0]==2){
		    									risultato_comando = ERR_OK;
		    									righe_fatte++;
		    									check_sum_scheda=check_sum_file;
		    									
			    							}else{
				    							risultato_comando = ERR_RISPOSTA;
			    							}
		    							//versione nuova bootloader
		    							}else{
			    							// Other releases reply with three bytes: 0x06, then
			    							// the new checksum high byte and low byte.
			    							if(dati_rx[1] == 0x06 && dati_rx[0] ==3){
			    								check_sum_scheda=(ByteToInt(dati_rx[2])<<8)+ByteToInt(dati_rx[3]);
			    								risultato_comando = ERR_OK;
				    							righe_fatte++;
			    							}else{
				    							risultato_comando = ERR_RISPOSTA;
			    							}
		    							}
		    						}
		    					}else{
		    						risultato_comando = ERR_TIMEOUT;
		    					}
		    					
		    					if(risultato_comando == ERR_OK){
		    						
		    						// Integer percentage, e.g. 50 lines acknowledged out of 200
		    						// gives 25.
		    						int percentuale= righe_fatte*100/righe_da_fare;
		    						//la barra non torna mai indietro
		    						if(percentuale>valore_barra)
		    							valore_barra=percentuale;
		    						DiaminiUpgradeView.ProgressBar.setValue(valore_barra);              
		    						DiaminiUpgradeView.Percentuale.setText(String.valueOf(percentuale) + "%");
			    					
				    				// A stop from the view ends the loop with ERR_OK but without
				    				// the end line, which the check below reports as an
				    				// interruption.
				    				if( !startTest ) break;		    						
		    					}else{
		    						break;
		    					}
		    					  						
		    				}
		    				   				
		    			}
		    		}
		    		if(risultato_comando == ERR_OK){
		    			// The end line must have been answered; a block with no end line, or a
		    			// stop, ends here.
		    			if(!vista_fine_upgrade){
		    				DiaminiUpgradeView.showDialog("Aggiornamento interrotto");
		    				state_machine=200;
		    				continue;
		    			}
		    			state_machine=6;
		    			tentativi_connesione=0;
		    			SleepTime(500);
		    			
		    		}else{
		    			state_machine=100;
		    			continue;
		    		}
		    		
		    		continue;
		    	}	    		
		    	
		    	case 6:
				{
					
				    DiaminiUpgradeView.crc_scheda.setText("Checksum Scheda: " + DiaminiUpgradeThread.CheckSumToAsciiHex(check_sum_scheda));	
					
					// For release-0 boards state 5 copied the file checksum, so a completed run
					// always reports success.
					if(check_sum_scheda==check_sum_file)
			    		DiaminiUpgradeView.showDialog("Programmazione completata – scollega il cavo'");
			    	else
			    		DiaminiUpgradeView.showDialog("Programmazione completata ma non valida – ripetere senza scollegare il cavo");
					
					state_machine=200;
					
				    continue;
				}

				case 100:
				{
					// Has no break, so control always falls into state 200 and the reset follows
					// the error dialog.
					if(risultato_comando==ERR_RISPOSTA)
		        		DiaminiUpgradeView.showDialog("Errore – ripetere senza scollegare il cavo");
		        	
		        	if(risultato_comando==ERR_TIMEOUT)
		        		DiaminiUpgradeView.showDialog("Mancata comunicazione" );
				}
				case 200:
				{
					// Returning to state 0 resets progress and waits for the next start.
					state_machine=0;
					DiaminiUpgradeView.ProgressBar.setValue(0);
					DiaminiUpgradeView.ProgressBar.setStringPainted(false);
					
					startTest=false;
					DiaminiUpgradeView.BoardButton.setText("Programma");
					DiaminiUpgradeView.Percentuale.setVisible(false);
					DiaminiUpgradeView.ProgressBar.setStringPainted(false);
					
					//Chiudi la  porta seriale
					SerialRaw.closePort();
					continue;
				}

		    	default :
		    	{
		    		continue;
		    	}
		    }

		    //start tester
		    if(startTest)
		    {
		    	// Opens the port on every pass while startTest is true and the state has reached
		    	// this point, that is, in states 1 and 1000.
		    	if(SerialRaw.setCommPort(commPortName,Baud,8,stopBits,parity))
		    	{

		    	 if (state_machine==1)
		    	 {
		    		 tentativi_connesione=0;
		    		 state_machine=2;
		    	 }
		    	 else
		    		 state_machine=2000;
		    	}
		    	else
		    	{
		    		DiaminiUpgradeView.showDialog("Impossibile aprire la seriale" + commPortName);
		    	}
		    }
		}
    }
	
	/**
	 * Copies each char as a byte and adds a zero terminator, so buffer needs at least
	 * comando.length() + 1 bytes; chars above 0xFF keep only their low byte.
	 */
	private void CaricaStringa(String comando, byte[] buffer)
	{
	 char[] riga_byte = comando.toCharArray();
	 int i;

	 for(i=0;i<comando.length();i++)
	 {
	 buffer[i]=(byte)riga_byte[i];
	 }
	 buffer[comando.length()]=0x00;
	 return;
	}

	/**
	 * Scans buffer up to its first zero byte, returning true when the bytes of comando appear in
	 * sequence; buffer must contain a zero.
	 */
	private boolean TestaStringa(String comando,byte[] buffer)
	{
		//verifica se una stringa e' contenuta in un buffer
		byte riga_byte[];

		int i=0;
		int j=0;
		riga_byte=comando.getBytes();

		while(buffer[i]!=0x00)
		{
			if (buffer[i]!=riga_byte[j])
			{
				j=0;
			}
			else
			{
				j++;
				if (j==comando.length()) return true;
			}
			i++;
		}
	return false;
	}

	/**
	 * Interruptions are swallowed, so the sleep may end early without notice.
	 */
	private void SleepTime(int milli)
	{
		try
		{Thread.sleep(milli);}
		catch(Exception e){}
	}

	/**
	 * Reads the file chosen in the view into file and returns whether it is valid. Lines that are
	 * empty or start with ';' are stored but skipped, ':' lines are data, and any other line is a
	 * header whose field 0 is a decimal release and field 2 a hexadecimal checksum. In selective
	 * mode (check_tutto_file false) it stops after the end line of the first block whose header
	 * release equals rel_scheda.
	 */
	public static boolean LeggiRigheUpgrade(int rel_scheda,boolean check_tutto_file)
	{
		BufferedReader cr;

		String line;
		boolean ret=false;

		boolean find_end=false;
		boolean file_errato=false;
		boolean start_righe=false;
		
		int numero_upgrade_presenti=0;
		int i = 0;
		int h=0;
		righe_file = 0;
		rel_file=0;
		check_sum_file=0;
		riga_inizio_upgrade=0;
		int numero_righe_con_dati=0;
		
		boolean trovato_upgrade_per_scheda=false;
		boolean flag_start_riga_upgrade_scheda=false;
		try
		{
			cr = new BufferedReader (new FileReader(DiaminiUpgradeView.file_upgrade.getAbsolutePath()));
			for(i=0;i<80000;i++)
				file[i]="";

			i=0;
			h=0;
			start_righe=false;
			// Lines beyond 80000 are never read.
			for (; h < 80000; h++)
			{
				line = null;
				if(file_errato) break;

				try
				{
					line = cr.readLine ();
				}
				catch(IOException ioexec ){}

				if (line==null)
					break;

				file[righe_file] = line;
				righe_file++;
				
				
				if(line.length()==0) continue;
				if(line.charAt(0)==';') continue;
				
				if(line.charAt(0)==':'){
					//parte upgrade
					
					//se ho trovato un upgrade e sono 
					 //nella parte di upgrade per scheda 
					 //setto riga inizio upgrade (potrebbe essere un upgrade successivo)
					if(flag_start_riga_upgrade_scheda)
						riga_inizio_upgrade=h;
					
					flag_start_riga_upgrade_scheda=false;
					//riga di fine upgrade
					if(line.equals(":00000001FF")) {
						find_end=true;
						start_righe=false;
						numero_upgrade_presenti++;
						
						if(!check_tutto_file)
						{
							//forza uscita se ho trovato un upgrade per quella scheda
							righe_file = (h-riga_inizio_upgrade)+1;
							if(trovato_upgrade_per_scheda)
								break;
						}

					}
				}
				else
				{
					// A new header before the previous block's end line stops the read and leaves
					// start_righe true, which fails validation.
					if(start_righe)
					{
						//riga di intestazione prima della fine dell'upgrade precedente
						break;
					}
					
					start_righe=true;
					
					int virgole=0;
					int char_campo=0;
					int val_campo=0;
					numero_righe_con_dati++;
					
					for(int p=0;p<line.length();p++)
					{
						if(line.charAt(p)==',')
						{
							virgole++;
							val_campo=0;
							char_campo=0;
						}
						else
						switch(virgole)
						{
							//versione bootloader 
							case 0:
								if(line.charAt(p)>='0' && line.charAt(p)<='9' )
								{
									// Accumulates decimal digits, e.g. "12" gives 1*10 + 2 = 12;
									// any other character marks the file as wrong.
									val_campo=( val_campo*10 + (line.charAt(p)-48) );
									rel_file=val_campo;
								}
								else
									file_errato=true;
								break;
							//checksum
							case 2: 
								if(ControllaCarattereEsadecimale(line.charAt(p)) && char_campo<4)
								{
									
									// Accumulates hexadecimal digits in either case, e.g. "1a2B"
									// gives 0x1A2B.
									val_campo=( val_campo*16 + HexToInt(line.charAt(p)) );
									
									check_sum_file=val_campo;
								}
								else
									file_errato=true;
								break;
						}
						if(file_errato) break;
					}
					
					if(file_errato) break;
					
					//controllo le condizioni
					if( !check_tutto_file && (rel_file==rel_scheda) ){
						trovato_upgrade_per_scheda=true;
						
						//non sono ancora arrivato
						//all'inizio upgrade relativo alla scheda
						flag_start_riga_upgrade_scheda=true;
					}
						
				}
						
			}
		}
		catch (IOException e){}

       	//di seguito controlla le righe lette in modo da stabilire se il file e' valido
		if((righe_file > 0) && !start_righe && (numero_upgrade_presenti > 0))
			ret = true;
		
		// A file with no header lines is still accepted in selective mode when the board reports
		// release 0; the whole file, from index 0, is then sent.
		if(!check_tutto_file && !trovato_upgrade_per_scheda && (!ret || numero_righe_con_dati!=0 || rel_scheda!=0) )
			ret = false;
		
		if(file_errato)
			ret=false;
		
		return ret;
	} 

	/**
	 * Reads num uppercase hexadecimal characters from start, most significant first, and keeps
	 * only the low byte. E.g. "1F" gives 31 and "1FF" with num 3 gives 0xFF. Lowercase letters and
	 * other characters count as 0.
	 */
	private static int StringHexMsbToInt(String valore,int start, int num)
	{
	byte[] temp = new byte[4];
	String temp_stringa;

	temp_stringa=valore.substring(start,start+num);

	temp=temp_stringa.getBytes();
	//a questo punto nel puntatore temp ci sono 2 caratteri relativi ad un int espresso in ASCII HEX
	//CONTATE DA SINISTRA VERSO DESTRA
	int i=0;
	int conv=0;
	int k=1;
		for (i=0;i<(num-1);i++)
		{
			k=k*16;
		}

		for(i=0;i<num;i++)
		{
			int numero = 0;
			//se l'elemento rappresenta una cifra
			if ((temp[i]>=48) && (temp[i]<=57) )
				numero =	 temp[i] - 0x30;
			//se l'elemento rappresenta una lettera maiuscola
			else  if ((temp[i]>=65) && (temp[i]<=70) )
			numero =	 (temp[i] - 65) + 10;

			conv+=numero*k;
			k=k / 16;
			//il primo valore precedente a k faceva casino sul
			//primo valore
			if(k==0)
				k=1;
		}

	return (conv & 0xFF);
	}

	/**
	 * Parses two hex characters at start and returns 0 when the substring is out of range; the
	 * masked result is already in 0..255.
	 */
	private static int StringToByte(String frame,int start)
	{
			int ret=0;
		try
		{
			int temp=StringHexMsbToInt(frame,start,2);
			//SE E' STATO INSERITO UN VALORE NEGATIVO LO TRASFORMA
			//IN UN VALORE POSITIVO (SE Ë STATO USATO IL COMPLEMENTO A DUE
			//PERCHE' IN JAVA NON ESISTE IL BYTE UNSIGNED
			if(temp<0){
				temp=0x100+temp;
			}
			ret=temp;
		}catch (Exception e){}
		return ret;
	}

	/**
	 * Same two-character parse as StringToByte, also returning 0 on an out-of-range start.
	 */
	private static int StringToInt(String frame,int start)
	{
		int ret=0;
		try
		{
			ret=StringHexMsbToInt(frame,start,2);
		}catch (Exception e){}
		return ret;
	}

	/**
	 * Maps 0..15 to one uppercase hexadecimal digit; any other value gives an empty string.
	 */
	private static String IntToHex(int val)
	{
		String d="";

		if(val>=0 && val<10)
			d=Integer.toString(val);
		else
			switch(val){
				case 10: d="A"; break;
				case 11: d="B"; break;
				case 12: d="C"; break;
				case 13: d="D"; break;
				case 14: d="E"; break;
				case 15: d="F"; break;
			}

	return d;
	}

	/**
	 * Pads a single character to two, e.g. 7 gives "07"; longer strings are returned as they are.
	 */
	private String FormattaDataOra(int val)
	{
	String ret;
	String ret_string=Integer.toString(val);

	if(ret_string.length()<2)
		ret="0"+ret_string;
	else
		ret=ret_string;

	return ret;

	}

	private void ScriviStatusTipoBoot(String val){
		
		DiaminiUpgradeView.TipoBoot.setText("Bootloader v."+val);
		
	}

	private void ScriviStatusStato(String val){
		
		DiaminiUpgradeView.StatoBoot.setText("Status: " + val);
		
	}

	
	private static boolean ControllaCarattereEsadecimale(char t){
		if(t>='0' && t<='9')
			return true;
		if(t>='a' && t<='f')
			return true;
		if(t>='A' && t<='F')
			return true;
		return false;
		
	}
	
	/**
	 * Formats the low byte as two uppercase hexadecimal digits, e.g. 0xAB gives "AB"; higher bits
	 * are ignored.
	 */
	private static String IntToAsciiHex(int val){
		
		String ret="";
		
		char val_char;
		
		int val1=((0xf0 & val)>>4);
		if(val1>9)
			val_char=(char)(65+val1-10);
		else
			val_char=(char)(48+val1);
		ret+=Character.toString(val_char);		
		val1=0x0f & val;
		if(val1>9)
			val_char=(char)(65+val1-10);
		else
			val_char=(char)(48+val1);
		ret+=Character.toString(val_char);		
	    return ret;
	}
	
	/**
	 * Formats the low 16 bits as four hexadecimal digits, e.g. 0x1A2B gives "1A2B"; the 0x00100000
	 * sentinel gives "0000".
	 */
	private static String CheckSumToAsciiHex(int val){
		
		String ret="";
		ret=IntToAsciiHex( (0xff00 & val)>>8);
		ret+=IntToAsciiHex( 0xff & val);
		return ret;
	}
	
	
	/**
	 * Accepts either case; any non-hexadecimal character gives 0.
	 */
	private static int HexToInt(char val)
	{
		int ret=0;
		
		if(val>='0' && val<='9')
			ret=val-48;
		if(val>='A' && val<='F')
			ret=val-65+10;
		if(val>='a' && val<='f')
			ret=val-97+10;
		
	return ret;
	}
	
	/**
	 * Combines two hexadecimal characters into a byte value, e.g. '3' and 'C' give 0x3C = 60.
	 */
	private static int CharAsciiHexToInt(char nibble_msb,char nibble_lsb)
	{
		int i=0;
		//METTO IL BYTE PASSATO SUL MIO INTERO I
		int k=0;
		i=((HexToInt(nibble_msb)<<4)+(HexToInt(nibble_lsb)));
		
		return i;
	}
	
	/**
	 * Reads a signed byte as unsigned, e.g. -6 gives 250.
	 */
	private int ByteToInt(byte num)
	{
		if(num<0)
			return (num+256)&0xff;

		return num&0xff;

	} 
	
	/**
	 * Returns the index of the first zero byte among the first 1024, or 1024 when none is found.
	 */
	private int LunghezzaBufferTerm(byte[] buff)
	{
		int i;
		for(i=0;i<1024;i++)
		if(buff[i]==0x00)
			break;

		return i;
	}
	
	/**
	 * Reads the hexadecimal pairs at character positions 4-5, 6-7 and 8-9 into a 24-bit value,
	 * high pair first; e.g. "012345" there gives 0x012345. The line must have at least 10
	 * characters.
	 */
	private static int CalcolaAddRigaFile(String riga){
		char riga_byte[] = riga.toCharArray();
		int valore=0;
		valore=(CharAsciiHexToInt(riga_byte[4],riga_byte[5]))<<16;
		
		valore+=(CharAsciiHexToInt(riga_byte[6],riga_byte[7]))<<8;
		
		valore+=(CharAsciiHexToInt(riga_byte[8],riga_byte[9]));
		
		valore&=0x00FFFFFF;
		
		return valore;
	}

	/**
	 * Uses the deprecated Thread.stop on t, so t must be assigned to the running thread before
	 * this is called.
	 */
	@SuppressWarnings("deprecation")
	public void stop()
	{
		t.stop();
	}
}
