/*
 * Starts the server, passing args whose first element names the grammar directory.
 */
package obtevio;

public class Main 
{
	public static void main(String[] args)
	{
		MyServer server = new MyServer();
		server.start(args);
	}
}
