package upgrade;

/**
 * Base class of ThredCounter: a plain Thread, whose start() and join() ThredCounter calls.
 */
public class TestThread extends Thread
{
}
