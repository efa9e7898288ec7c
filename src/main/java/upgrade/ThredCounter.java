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
        // run() executes on the caller's thread, so the flags change only after it returns.
        run();     
        start = true;
        stop = false ;
    }
    

    
    
    public void waitThread()
    {
       try
       {
           this.wait();
       }
       catch(InterruptedException e)
       {
       }
       start = false;
       stop = true ;
    }
    
}
