package upgrade;

/**
 * <p>Titolo:CheckResponse< /p>
 * <p>Descrizione: Controllo della correttezza della risposta ad una richiesta dal master </p>
 */
public class CheckResponse
{

	/**
	* se il frame rispetta i canoni restituisce 0 altrimenti -1
	*
	* @param nrOfReg int
	* @param frameLength int
	* @param frame byte[]
	* @return byte
	*/
	public byte checkWriteRegFrame(int nrOfReg,int frameLength,byte frame[])
	{
		// Only the length is checked, never the contents: nrOfReg 4 is accepted only with
		// frameLength 9.
		if ( frameLength == (nrOfReg + 5) )
		{
			return 0;
		}
		else
			return -1;
	}
}
