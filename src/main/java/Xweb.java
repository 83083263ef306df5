import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * An applet terminal that sends typed lines to a socket on its own host and appends received text
 * to a read-only text area, with a background thread doing the reading.
 */
public class Xweb extends Applet implements Runnable
{
	TextArea viewport;
	TextField cmdline;
	Button logButton, eraseButton;
	Label cstatus;
	/**
	 * Set true by login only after all streams open, and cleared by logout; run leaves its outer
	 * loop once it is false.
	 */
	boolean connected;
	Socket skt;
	PrintWriter tx;
	BufferedInputStream rx;
	Thread thread;

	public void init()
	{
		Color bgcolor;
		Panel mainPanel;
		String titletxt = "Xrouter Web Client v0.12 alpha";

		// Each parameter falls back to a default when it is missing or unparsable, since decode
		// and parseInt throw on null or bad text.
		try { bgcolor = Color.decode(getParameter("bgColor"));}
		catch (Exception e) { bgcolor = Color.darkGray; }
		setBackground(bgcolor);

		add(mainPanel = new Panel());

		mainPanel.setLayout(new BorderLayout());
		try { bgcolor = Color.decode(getParameter("borderColor"));}
		catch (Exception e) { bgcolor = Color.lightGray; }
		mainPanel.setBackground(bgcolor);
		mainPanel.add("North",new Label(titletxt,Label.CENTER));

		int rows, cols;
		Font font; 
		Color txtcolor;
		
		try { rows = Integer.parseInt(getParameter("rows")); }
		catch (Exception e) { rows=20; }
		try { cols = Integer.parseInt(getParameter("cols")); }
		catch (Exception e) { cols=80; }

		// With no parameters, rows and cols give a viewport of 20 lines by 80 columns.
		viewport = new TextArea(rows,cols);
		viewport.setEditable(false);
		try { font = Font.decode(getParameter("font")); }
		catch (Exception e) { font = getFont(); }
		try { bgcolor = Color.decode(getParameter("textBackground")); }
		catch (Exception e) { bgcolor = Color.black; }
		viewport.setBackground(bgcolor);
		try { txtcolor = Color.decode(getParameter("textColor")); }
		catch (Exception e) { txtcolor = Color.white; }
		viewport.setForeground(txtcolor);
		viewport.setFont(font);

		Panel botPanel;
	
		mainPanel.add("West",new Label(" "));
		mainPanel.add("East",new Label(" "));
		mainPanel.add("Center",botPanel = new Panel());
		botPanel.setLayout(new BorderLayout());
		botPanel.add("North",viewport);
		botPanel.add("West",cstatus=new Label(" Disconnected"));
		Panel buttonPanel = new Panel();
		eraseButton = new Button("Erase");
		logButton = new Button("Login");
		buttonPanel.add(eraseButton);
		buttonPanel.add(logButton);
		botPanel.add("East",buttonPanel);
		cmdline = new TextField(cols);
		// bgcolor now holds the text background, so the command line matches the viewport colours.
		cmdline.setBackground(bgcolor);
		cmdline.setForeground(txtcolor);
		cmdline.setFont(font);
		botPanel.add("South",cmdline);

		mainPanel.add("South",new Label(" "));
	}

	private void error(int place, Exception e)
	{
		// place is a numeric tag telling which step failed, from 1 to 6 across the class.
		viewport.append(place+": "+e+"\n");
	}


	public void start()
	{
		doLayout();
	}

	public void run()
	{
		// ptr counts the characters collected since the last flush to the viewport.
		int ch,ptr = 0;
		char rxbuf[] = new char[512];

		while (true)
		{
			if (!connected) break;
			try
			{
				while (true)
				{
					// Collect bytes until the stream has nothing more buffered or the buffer is nearly full
					if ((ch = rx.read()) != -1)
					{
						// Carriage returns are dropped, so CR LF line endings show as one newline.
						if (ch != '\r') rxbuf[ptr++] = (char)ch;
						// Reading goes on only while bytes are already buffered and ptr is at most
						// 500, so at most 501 chars are held, leaving room in the 512-char buffer
						// for the terminator written below.
						if ((rx.available() != 0) && (ptr <= 500)) continue;
					}

					if (ptr > 0)
					{
						rxbuf[ptr++] = 0;
						// Length ptr - 1 leaves out the terminator, so only the collected
						// characters are shown.
						viewport.append(new String(rxbuf, 0, ptr - 1));
						ptr = 0;
					}

					if (ch == -1)
					{
						// End of stream means the peer closed; logout runs on this thread, and
						// after the break the outer loop exits because connected is now false.
						logout();
						break;
					}
				}
			}
			catch (Exception e)
			{
				error(1,e);
				// A failed read ends the session too, unless a logout closed the socket.
				if (connected) logout();
			}
		}
	}

	private void login()
	{
		String host, port, mode;
		int portnum;

		viewport.setText("");
		// The connection goes back to the host the applet was loaded from, on port 9999 when the
		// parameter is absent or not a number.
		host = getCodeBase().getHost();
		port = getParameter("port");
		mode = getParameter("mode");

		try { portnum = Integer.parseInt(port); }
		catch (Exception e) { portnum=9999; }

		viewport.append("Trying "+host+":"+portnum+"\n");

		try { skt = new Socket(host,portnum); }
		catch (IOException e)
		{
			error(2,e);
			return;
		}

		// With autoflush on, each println is sent at once.
		try { tx = new PrintWriter(skt.getOutputStream(),true); }
		catch (IOException e)
		{
			error(3,e);
			return;
		}

		try { rx = new BufferedInputStream(skt.getInputStream()); }
		catch (IOException e)
		{
			error(4,e);
			return;
		}

		// The state changes only after all three steps succeed; an earlier failure returns with
		// the labels still showing Disconnected.
		logButton.setLabel("Logout");
		cstatus.setText(" Connected");
		connected = true;
		// In proxy mode the first line asks the server to tunnel to local port 23; println adds a
		// line end after the embedded newline, which leaves a blank line after the request.
		if ("proxy".equals(mode)) tx.println("CONNECT local:23 HTTP/1.0\n");

		(thread = new Thread(this)).start();
	}

	private void logout()
	{
		// From the reader thread itself (end of stream) stop() would throw at once.
		if (thread != Thread.currentThread()) thread.stop();
		// Cleared before closing, so the reader's catch block, seeing false, does not log out a
		// second time.
		connected = false;

		try
		{
			tx.close();
			skt.close();
		}
		catch (Exception e)
		{
			error(5,e);
			// On a close failure the method returns before the button and status labels are reset.
			return;
		}

		viewport.append("\n*** Disconnected\n");
		logButton.setLabel("Login");
		cstatus.setText(" Disconnected");
	}

	void eraseButtonHandler()
	{
		viewport.setText("");
		cmdline.requestFocus();
	}

	private void logButtonHandler()
	{
		if (connected) logout(); else login();
		cmdline.requestFocus();
	}

	private void cmdlineHandler()
	{
		String str;

		if ((str=cmdline.getText()) != null)
		{
			if (connected)
			{
				try
				{
					tx.println(str);
					viewport.append(str+"\n");
				}
				catch (Exception e)
				{
					error(6,e);
				}
			}

			// The field is cleared even when not connected, so text typed while offline is
			// discarded.
			cmdline.setText("");
		}
	}

	public boolean handleEvent(Event event)
	{
		// Buttons act when they receive focus, not on an action event.
		if (event.id == Event.GOT_FOCUS)
		{
			if (event.target == logButton) logButtonHandler();
			if (event.target == eraseButton) eraseButtonHandler();
		}

		if ((event.target == cmdline) &&
 				  (event.id == Event.KEY_PRESS) &&
 				  (event.key == Event.ENTER)) {
			cmdlineHandler();
		}

		return super.handleEvent(event);
	}

	public void stop()
	{
		// Stopping the applet closes the connection, which also ends the reader thread.
		if (connected) logout();
	}

}
