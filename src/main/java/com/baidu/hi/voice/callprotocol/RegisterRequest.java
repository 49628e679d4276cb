/*
 * Builds the register multimedia command. The constructor stores the network, status, version and
 * PSTN settings and adds them as request parameters. buildBody() returns null, so the command
 * carries parameters only and no body.
 */
package com.baidu.hi.voice.callprotocol;

public class RegisterRequest extends MultimediaCommand {

	private final String action;

	private final String netType;

	private final String status;

	private final String ip;

	private final String sdkVersion;

	private final String version;

	private final int transPstnEnabled;

	private final String pstn;

	public RegisterRequest(String action, String ip, String netType,
							String status, String sdkVersion, String version, int transPstnEnabled, String pstn) {
		super("register");
		this.action = action;
		this.ip = ip;
		this.netType = netType;
		this.status = status;
		this.sdkVersion = sdkVersion;
		this.version = version;
		this.transPstnEnabled = transPstnEnabled;
		this.pstn = pstn;
		// Must run after all fields are assigned, since addParams reads them.
		addParams();
	}

	private void addParams() {
		addParam("action", action);
		addParam("ip", ip);
		addParam("net_type", netType);
		addParam("status", status);
		// advertised client capabilities
		addParam("ability", Integer.toString(7439));
		addParam("sdkVersion", this.sdkVersion);
		addParam("version", this.version);
		// The int flag is sent as its decimal string, so 1 becomes "1".
		addParam("enableTransPstn", String.valueOf(this.transPstnEnabled));
		addParam("pstn", this.pstn);
	}

	@Override
	protected String buildBody() {
		return null;
	}

    public static String getRegisterCommand() {
        return MultimediaCommand.getCommand() + ":register";
    }

    public static String getRegisterNotifyCommand() {
        // Yields the register command name with "_notify" appended.
        return getRegisterCommand() + "_notify";
    }
}
