/*
 * Pairs the inherited start and join with two flags: startThread sets start to true and stop to
 * false after start(), and waitThread resets both once join returns or is interrupted.
 */
package upgrade;

public class ThredCounter extends TestThread
{
    public ThredCounter()
    {
        
    }
    
    boolean start = false;
    boolean stop = true;
    
    
    public void startThread()
    {
        start();     
        start = true;
        stop = false ;
    }
    

    
    
    public void waitThread()
    {
       try
       {
           this.join();
       }
       catch(InterruptedException e)
       {
       }
       start = false;
       stop = true ;
    }
    
}
