/*
 * Not a server of its own: starts, for one test class, the stand-ins that a run of the app needs
 * (the registration and dispatch server RegServer on port 80, where the app's URLs point, the IM
 * server ImServer and the mail server MailServer on free loopback ports), points the dispatch
 * answer at them, hands them to the test, and stops them. The account store (Accounts) is cleared
 * on start.
 */
package stubs;

public class Servers {
	public final RegServer reg = new RegServer();
	public final ImServer im = new ImServer();
	public final MailServer mail = new MailServer();

	/** Starts the three stand-ins and points the dispatch answer at the IM and mail ones. */
	public static Servers start() {
		Accounts.clear();
		Servers s = new Servers();
		s.reg.start(80);
		s.reg.setPort("im", s.im.start(0));
		s.reg.setPort("mail", s.mail.start(0));
		return s;
	}

	public void stop() {
		im.stop();
		mail.stop();
		reg.stop();
	}
}
