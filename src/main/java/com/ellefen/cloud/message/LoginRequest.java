package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogEntry;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * LoginRequest message
 */
public class LoginRequest extends MessageElement
{
	// Flags for components present in a LoginRequest
	public static final int FLAG_1 = 0x01;
	public static final int FLAG_2 = 0x02;
	public static final int FLAG_4 = 0x04; // extraInfo is present
	public static final int FLAG_8 = 0x08;
	public static final int FLAG_16 = 0x10;
	public static final int FLAG_32 = 0x20;
	public static final int FLAG_64 = 0x40; // dataSourceLimits are present
	public static final int FLAG_128 = 0x80; // inputRestFile is present
	/**
	 * Sign bit of the flags word. writeTo never touches it, so it goes out exactly as set.
	 */
	public static final int FLAG_SIGN = 0x8000_0000;
	/**
	 * Logged in place of a secret, so the log shows only whether a value was set.
	 */
	static final String SPECIFIED_MARK = "<specified>";

	private String dataSource;
	private long dataSourceId;
	private String userID;
	private String password;
	private String authToken;
	private boolean enabled;

	private int version;
	private String dataStoreUserID;
	private String dataStorePassword;
	private String clientID;
	private String timezoneOffset;
	private String timezone;

	/**
	 * writeTo recomputes FLAG_4, FLAG_16, FLAG_64 and FLAG_128 from the fields. Every other bit is
	 * sent as set through setFlags or as read by readFrom.
	 */
	private int flags;
	private String extraInfo;

	private String vendorId;

	private String checkpointData;
	private String secondaryToken;
	private Collection<Map.Entry<Integer, Long>> dataSourceLimits;

	private String inputRestFile;

	private int minVersion;

	// set when the version was capped to the highest supported protocol version
	private boolean versionCapped;

	/**
	 * Starts at -1. sessionHandle, routingId, dataSourceId and enabled are never written by
	 * writeTo.
	 */
	private long sessionHandle = -1;
	private String routingId;


	/**
	 * Message code 16. dataSourceId starts at -1, which writeLog treats as unset and leaves out.
	 */
	public LoginRequest()
	{
		super(16);

		dataSourceId = -1;
		enabled = true;
	}


	public LoginRequest(long dataSourceId)
	{
		super(16);

		enabled = true;
		this.dataSourceId = dataSourceId;
	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#writeTo(com.ellefen.cloud.message.MessageOutput)
	 */
	public void writeTo(MessageOutput output)
			throws IOException
	{
		// readFrom begins after this code, at the version. Every later write must stay in the same
		// order that readFrom reads.
		output.writeIntValue(code);
		output.writeCompactInt(version);
		output.writeString(dataSource);
		output.writeString(userID);
		output.writeString(password);
		output.writeString(dataStoreUserID);
		output.writeString(dataStorePassword);
		output.writeString(clientID);
		output.writeString(timezone);
		output.writeString(timezoneOffset);

		// update flags based on contents
		if (extraInfo != null) {
			flags |= FLAG_4;
		} else {
			flags &= ~FLAG_4;
		}

		flags &= ~FLAG_16; // the FLAG_16 value is never sent

		if (dataSourceLimits != null) {
			flags |= FLAG_64;
		} else {
			flags &= ~FLAG_64;
		}
		if (inputRestFile != null) {
			flags |= FLAG_128;
		} else {
			flags &= ~FLAG_128;
		}

		// Flags must come before the optional fields, because readFrom uses these bits to decide
		// whether extraInfo, the limits and inputRestFile follow.
		output.writeCompactInt(flags);
		if (extraInfo != null) {
			output.writeString(extraInfo);
		}

		output.writeString(vendorId);

		// readFrom reads authToken only from version 10 and minVersion only from version 11.
		if (version >= 10) {
			output.writeString(authToken);
		}

		// v11
		if (version >= 11) {
			output.writeCompactInt(minVersion);
		}

		if (dataSourceLimits != null) {
			// <num of data sources> { <data source id> <limit> }*
			output.writeCompactInt(dataSourceLimits.size());
			// Keys and values are unboxed, so a null in either throws NullPointerException. An
			// empty collection still sets FLAG_64 and sends a count of 0.
			for (Map.Entry<Integer, Long> dataSourceLimit : dataSourceLimits) {
				output.writeCompactInt(dataSourceLimit.getKey());
				output.writeCompactLong(dataSourceLimit.getValue());
			}
		}

		if (inputRestFile != null) {
			output.writeString(inputRestFile);
		}

		// checkpointData and secondaryToken have no flag bit and are sent only when non-null.
		if (checkpointData != null) {
			output.writeString(checkpointData);
		}
		if (secondaryToken != null) {
			output.writeString(secondaryToken);
		}
	}

	public void readFrom(MessageInput input)
			throws IOException
	{
		// Versions below 9 are rejected before any other field is read.
		version = input.readCompactInt();
		if (version < 9) {
			throw new IOException("Protocol mismatch.  Driver Protocol Version: " + version //$NON-NLS-1$
					+ ".  Service expects: " + 9 + " up to " + 13 + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		dataSource = input.readString();
		userID = input.readString();
		password = input.readString();
		dataStoreUserID = input.readString();
		dataStorePassword = input.readString();
		clientID = input.readString();
		timezone = input.readString();
		timezoneOffset = input.readString();
		flags = input.readCompactInt();
		if ((flags & FLAG_4) != 0) {
			extraInfo = input.readString();
		}
		// writeTo never sets FLAG_16. A sender that does set it puts a compact long here, and it
		// must be consumed to keep the following fields aligned.
		if ((flags & FLAG_16) != 0) {
			input.readCompactLong(); // discard the unused value
		}

		vendorId = input.readString();

		if (version >= 10) {
			// authToken is read only from version 10 and minVersion only from version 11. Older
			// requests leave them null and 0.
			authToken = input.readString();

			// version 11
			if (version >= 11) {
				minVersion = input.readCompactInt();
				// 13 is the highest version accepted, so a minimum above it fails the login.
				if (minVersion > 13) {
					throw new IOException("Protocol mismatch.  Driver Protocol Version: " + version //$NON-NLS-1$
							+ ".  Service expects: " + 9 + " up to " + 13 + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				// Higher versions are accepted but lowered to 13, and versionCapped records this.
				// Any value above 13 already passed the version 11 check.
				if (version > 13) {
					version = 13;
					versionCapped = true;
				}
			}
		}

		// <num of data sources> { <data source id> <limit> }*
		if ((flags & FLAG_64) != 0) {
			// Entries are immutable. A count of zero or less still gives an empty list, not null.
			dataSourceLimits = new ArrayList<>();
			int numDs = input.readCompactInt();
			for (int i = 0; i < numDs; ++i) {
				Integer dataSourceId = input.readCompactInt();
				Long maxResultSets = input.readCompactLong();
				AbstractMap.SimpleImmutableEntry<Integer, Long> dataSourceLimit = new AbstractMap.SimpleImmutableEntry<>(dataSourceId, maxResultSets);
				dataSourceLimits.add(dataSourceLimit);
			}
		}

		if ((flags & FLAG_128) != 0) {
			inputRestFile = input.readString();
		}
	}


	/**
	 * @see com.ellefen.cloud.message.MessageElement#writeLog(com.ellefen.cloud.logging.LogEntry)
	 */
	public void writeLog(LogEntry trc)
	{
		super.writeLog(trc);
		trc.putString("dataSource", dataSource);
		trc.putString("userID", userID);
		// Secrets are logged only as present or null, never with their values.
		trc.putString("password", (password != null ? SPECIFIED_MARK : "<null>")); //$NON-NLS-1$ //$NON-NLS-2$
		trc.putString("authToken", (authToken != null ? SPECIFIED_MARK : "<null>")); //$NON-NLS-1$ //$NON-NLS-2$
		// The data store credentials are left out of the log when null or empty.
		if ((dataStoreUserID != null) && (dataStoreUserID.length() > 0)) {
			trc.putString("dataStoreUserID", dataStoreUserID); //$NON-NLS-1$
		}
		if ((dataStorePassword != null) && (dataStorePassword.length() > 0)) {
			trc.putString("dataStorePassword", SPECIFIED_MARK); //$NON-NLS-1$ //$NON-NLS-2$
		}
		trc.putString("clientID", clientID);

		if (timezone != null) {
			trc.putString("timezone", timezone);
		}

		if (timezoneOffset != null) {
			trc.putString("timezoneOffset", timezoneOffset);
		}

		trc.putNumber("flags", flags);

		// -1 is the unset value set by the default constructor.
		if (dataSourceId != -1) {
			trc.putNumber("dataSourceId", dataSourceId);
		}

		trc.putString("vendorId", vendorId);

		if (dataSourceLimits != null) {
			trc.beginGroup("dataSourceLimits");
			for (Map.Entry<Integer, Long> dataSourceLimit : dataSourceLimits) {
				// Each limit is logged under its data source id as the key.
				trc.putNumber(dataSourceLimit.getKey().toString(), dataSourceLimit.getValue());
			}
			trc.endGroup();
		}

		trc.putNumber("version", version);

		trc.putNumber("minVersion", minVersion);

		trc.putString("inputRestFile", inputRestFile);
	}


	/**
	 * @return Returns the dataSource.
	 */
	public String getDataSource()
	{
		return dataSource;
	}


	/**
	 * @param dataSource The dataSource to set.
	 */
	public void setDataSource(String dataSource)
	{
		this.dataSource = dataSource;
	}


	/**
	 * @return Returns the dataSourceId.
	 */
	public long getDataSourceId()
	{
		return dataSourceId;
	}


	/**
	 * @param dataSourceId The dataSourceId to set.
	 */
	public void setDataSourceId(long dataSourceId)
	{
		this.dataSourceId = dataSourceId;
	}


	/**
	 * @return Returns the userID.
	 */
	public String getUserID()
	{
		return userID;
	}


	/**
	 * @param userID The userID to set.
	 */
	public void setUserID(String userID)
	{
		this.userID = userID;
	}


	/**
	 * @return Returns the vendorId.
	 */
	public String getVendorId()
	{
		return vendorId;
	}


	/**
	 * @param vendorId The vendorId to set.
	 */
	public void setVendorId(String vendorId)
	{
		this.vendorId = vendorId;
	}


	/**
	 * @return Returns the password.
	 */
	public String getPassword()
	{
		return password;
	}


	/**
	 * @param password The password to set.
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}


	/**
	 * @return Returns the authToken.
	 */
	public String getAuthToken()
	{
		return authToken;
	}


	/**
	 * @param authToken The authToken to set.
	 */
	public void setAuthToken(String authToken)
	{
		this.authToken = authToken;
	}


	/**
	 * @return Returns the enabled.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}


	/**
	 * @param enabled The enabled to set.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}


	/**
	 * @return Returns the timezone.
	 */
	public String getTimezone()
	{
		return timezone;
	}


	/**
	 * @param timezone The timezone to set.
	 */
	public void setTimezone(String timezone)
	{
		this.timezone = timezone;
	}


	/**
	 * @return Returns the timezoneOffset.
	 */
	public String getTimezoneOffset()
	{
		return timezoneOffset;
	}


	/**
	 * @param timeZoneOffset The timezoneOffset to set.
	 */
	public void setTimezoneOffset(String timeZoneOffset)
	{
		this.timezoneOffset = timeZoneOffset;
	}


	/**
	 * @return Returns the version.
	 */
	public int getVersion()
	{
		return version;
	}


	/**
	 * @param version The version to set.
	 */
	public void setVersion(int version)
	{
		// Sent as given. Only readFrom caps the version at 13.
		this.version = version;
	}


	public String getDataStoreUserID()
	{
		return dataStoreUserID;
	}

	public void setDataStoreUserID(String dataStoreUserID)
	{
		this.dataStoreUserID = dataStoreUserID;
	}


	public String getDataStorePassword()
	{
		return dataStorePassword;
	}

	public void setDataStorePassword(String dataStorePassword)
	{
		this.dataStorePassword = dataStorePassword;
	}


	public String getClientID()
	{
		return clientID;
	}

	public void setClientID(String clientID)
	{
		this.clientID = clientID;
	}


	public int getFlags() {
		return flags;
	}

	/**
	 * writeTo overwrites FLAG_4, FLAG_16, FLAG_64 and FLAG_128 from the fields, so setting those
	 * bits here does not change what is sent.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * True if any bit of flag is set. A mask of several bits does not require all of them.
	 */
	public boolean hasFlag(int flag) {
		return ((flags & flag) != 0);
	}


	/**
	 * @return Returns the session handle.
	 */
	public long getSessionHandle()
	{
		return sessionHandle;
	}

	/**
	 * @param sessionHandle The session handle to set.
	 */
	public void setSessionHandle(long sessionHandle)
	{
		this.sessionHandle = sessionHandle;
	}


	/**
	 * @return Returns the routingId.
	 */
	public String getRoutingId()
	{
		return routingId;
	}


	/**
	 * @param routingId The routingId to set.
	 */
	public void setRoutingId(String routingId)
	{
		this.routingId = routingId;
	}


	/**
	 * Returns the stored collection itself, not a copy.
	 */
	public Collection<Map.Entry<Integer, Long>> getDataSourceLimits()
	{
		return dataSourceLimits;
	}


	public void setDataSourceLimits(Collection<Map.Entry<Integer, Long>> dataSourceLimits)
	{
		this.dataSourceLimits = dataSourceLimits;
	}


	/**
	 * True only after readFrom received a version above 13 and lowered it.
	 */
	public boolean isVersionCapped() {
		return versionCapped;
	}


	/**
	 * writeTo sends this for every version, and readFrom rejects values above 13.
	 */
	public void setMinVersion(int minVersion)
	{
		this.minVersion = minVersion;
	}

	public String getInputRestFile() {
		return inputRestFile;
	}


	public void setInputRestFile(String inputRestFile)
	{
		this.inputRestFile = inputRestFile;
	}

	public String getCheckpointData()
	{
		return checkpointData;
	}


	public void setCheckpointData(String checkpointData)
	{
		this.checkpointData = checkpointData;
	}


	public String getSecondaryToken()
	{
		return secondaryToken;
	}


	public void setSecondaryToken(String secondaryToken)
	{
		this.secondaryToken = secondaryToken;
	}

}
