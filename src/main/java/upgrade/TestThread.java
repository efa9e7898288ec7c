package upgrade;

/**
 * Base class of ThredCounter: a plain Thread, whose run() and wait() ThredCounter calls.
 */
public class TestThread extends Thread
{
}
