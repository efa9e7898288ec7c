/*
 * Wraps one shared jSerialComm port in static methods. setCommPort opens it by name and configures
 * it, the write methods send bytes, and a listener installed by openPort appends incoming bytes to
 * readBuffer at offset. Exceptions are caught and dropped in the close, write and flow-control
 * methods, so callers learn of failure only through the boolean returns of openPort and
 * setCommPort.
 */
package upgrade;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

public class SerialRaw{

	/**
	 * Null until openPort runs; every other method uses whatever port it last assigned.
	 */
	public static SerialPort commPort;

    static int offset = 0;
    /**
     * Accumulates the bytes received from offset on. DiaminiUpgradeThread sets offset back to 0
     * before each request; bytes beyond the 1024th are dropped.
     */
    static byte[] readBuffer = new byte[1024];
    
    /**
     * Read by setCommPort to choose between XON/XOFF flow control in both directions and none.
     */
    public static boolean flusso = false;

    
    
    
static public void closePort ()
{
    try
    {
        commPort.closePort();
    }
    
    catch(Exception e)
    {
    }
}



static public void  writeToPort(byte[]frame, int len)
{ 	
	int le = 0;
	try
	{
        // The count written is kept only in le. A call before openPort throws NullPointerException
        // here, and the catch below absorbs it.
        le = commPort.writeBytes(frame, len);  
	} 
	catch(Exception e)
	{
	}
}


static public void writeToPortSingle(byte[]frame, int len)
{
    int le = 0;
    byte[] temp = new byte[2];
    try
    {
        // Sends one byte per write with a 50 ms pause after each, so 20 bytes take about one
        // second.
        for (int i = 0 ; i< len; i++){
            temp[0] = frame[i];
            le = commPort.writeBytes(temp, 1);  
            SleepTime(50);
        }
    }
    catch(Exception e)
    {
    }
}


static public boolean openPort(String portName)
{
    boolean ret_val = false;
    boolean ok_porta = false;

    commPort = SerialPort.getCommPort(portName);
    

    ret_val = commPort.openPort();

    // The callback runs on jSerialComm's event thread, not on the caller's thread.
    commPort.addDataListener(new SerialPortDataListener() 
    {
            @Override
            public int getListeningEvents() 
            { 
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE; 
            }

      @Override
      public void serialEvent(SerialPortEvent event)
         {
            int size = event.getSerialPort().bytesAvailable();
         if(size > 0)
            {
                byte[] newData = new byte[4096];
                int numRead = commPort.readBytes(newData, Math.min(size, newData.length));
                // For example, offset 1020 with 10 bytes read gives numCopy 4, which fills slots
                // 1020 to 1023; later events then copy 0 bytes.
                int numCopy = Math.max(0, Math.min(numRead, readBuffer.length - offset));
//                Qui arriva il dato
                for (int i= offset ; i< numCopy + offset; i++)
                {
                    readBuffer [i] = newData [i - offset];
                }

                offset += numCopy;
                // Decodes all 1024 bytes with the default charset, including zero or stale bytes
                // past offset.
                String ingresso= new String(readBuffer);

                System.out.println(ingresso);
            }
        }
    });

    return ret_val;
}




static public void setFlowCommPort(boolean flusso) 
{

	try 
	{
		// The parameter shadows the static flusso, which this method leaves unchanged.
		if (flusso)
		{ 
			commPort.setFlowControl(SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED);
		}
		else
		{
			commPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
		}
	} 
	catch(Exception e) 
	{
	}
}




static public boolean setCommPort(String CommPortName, int baudRate, int dataBits, int stopBits, int parity) 
{

	boolean ret_val = false;
    if (openPort(CommPortName) == true)
    {
    	
    	try
    	{
    		commPort.setComPortParameters(baudRate, dataBits, stopBits, parity);
		    
		    if (flusso)
			{
			   commPort.setFlowControl(SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED);
			}  
			else
			{
				commPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
			}
		  			   
		    // Forces 8 data bits, overriding the dataBits argument.
		    commPort.setNumDataBits(8);
		    // True only when the port opened and configuring it threw nothing.
		    ret_val = true;
    	}
    	catch(Exception e)
    	{
    		ret_val = false;
    	}
		  
    }
    
    return ret_val;  
}




private static void SleepTime(int milli)
{
	try
	{
		Thread.sleep(milli);	
	}
	
	catch(Exception e)
	{
	}    
}

	
	
}
