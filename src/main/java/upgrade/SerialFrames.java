/*
 * Copies the given bytes into modbusOutFrame, appends 0x0a and records the total length in
 * frameLength.
 */
package upgrade;

public class SerialFrames
{


  public SerialFrames()
    {

    }
 
  public byte[] modbusOutFrame = new byte[256];
  public boolean exceptionResponse; 
  public  boolean wrongCRC;
  public  boolean wrongDataLen;

  public int frameLength; // this will store the sum of all used_bytes...
  
  public void SerialeUpgrade( int functionNr, int numero_byte, byte[] dati)
  {
      
      int i = 0;
      

    for ( i = 0; i< numero_byte; i++)
    {
        modbusOutFrame[i] = dati[i];

        frameLength = numero_byte; 
    }
    
    // For example, 3 bytes fill indices 0 to 2, 0x0a goes to index 3 and frameLength becomes 4; at
    // most 255 bytes fit.
    modbusOutFrame[i] = (byte)0x0a;
        frameLength = numero_byte +1; 

}  	
  
}
