/*
 * Builds and owns the one shared service environment: getInstance creates and initializes it under
 * the holder lock and counts references, and release shuts it down when the count returns to zero.
 * initialize resolves the home, keystore and log directories, reads update.properties and
 * config/environment.xml into fields through a StAX reader, then builds databases, the message
 * queue manager and dispatcher, encryptor pools, data source, persistence and session managers,
 * caches and background threads from those fields, so parsing must finish before any of them is
 * built. Outside local mode each database-dependent step retries with a fixed delay until it
 * succeeds or the thread is interrupted. Request-facing APIs are built lazily by synchronized
 * getters, and per-thread request state lives in a ThreadLocalContext filled by prepareContext.
 */
package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.logging.LogFileHandler;
import com.ellefen.cloud.logging.OneLineFormatter;
import com.ellefen.util.UtilNamedThreadFactory;
import com.ellefen.cloud.util.UtilsSecureRandom;
import com.ellefen.cloudservice.api.admin.auth.AuthApi;
import com.ellefen.cloudservice.api.admin.users.UsersDataSourceAPI;
import com.ellefen.cloudservice.api.admin.whitelist.WhiteListApi;
import com.ellefen.cloudservice.api.mgmt.accesscontrol.AccessControlListAPI;
import com.ellefen.cloudservice.api.mgmt.datasources.DataSourceConfigAPI;
import com.ellefen.cloudservice.api.mgmt.datasources.DataSourceProfile;
import com.ellefen.cloudservice.api.mgmt.datasources.cs.DataSourceDirect;
import com.ellefen.cloudservice.data.DataStoreDao;
import com.ellefen.cloudservice.logging.LoggingConfig;
import com.ellefen.cloudservice.plugins.auth.PluginAuth;
import com.ellefen.cloudservice.servlets.messagequeue.HybridMessageQueueManager;
import com.ellefen.cloudservice.servlets.messagequeue.LocalMessageQueueManager;
import com.ellefen.cloudservice.servlets.messagequeue.MessageLoggingListener;
import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueDispatcher;
import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueManager;
import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.ellefen.cloudservice.servlets.messagequeue.NoopMessageQueueManager;
import com.ellefen.cloudservice.servlets.messagequeue.TcpMessageQueueManager;
import com.ellefen.cloudservice.servlets.messagequeue.TcpV2MessageQueueManager;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.ellefen.cloudservice.util.ClassLoaderManager;
import com.ellefen.cloudservice.util.DateFormats;
import com.ellefen.cloudservice.util.DriverDeregistrar;
import com.ellefen.cloudservice.util.DriverRegistry;
import com.ellefen.cloudservice.util.MonitorService;
import com.ellefen.cloudservice.util.PrincipalCache;
import com.ellefen.cloudservice.util.SecureRandomWrapper;
import com.ellefen.cloudservice.util.TokenCache;
import com.ellefen.cloudservice.util.TokenHeaders;
import com.ellefen.jdbc.extensions.ExtEmbeddedConnection;
import com.ellefen.util.UtilStreamBufferPool;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.io.FileUtils;

/**
 * Extends BaseEnvironment, which supplies XML helpers this class calls without defining them
 * (readText, readInt, readBoolean, skipElement, unknownElement, invalidAttribute, invalidValue).
 * parseEnvironment relies on each child parser consuming its element up to that element's
 * END_ELEMENT, so that its own next() moves on to the following sibling.
 */
public class Environment extends BaseEnvironment
{
	// Mode and feature flags, powers of two
	public static final int ModeFlagD2c = 1;
	/**
	 * The bit values are 1, 4 and 8; the bit with value 2 belongs to no flag. Parsing a Mode
	 * element clears these three bits together and then sets exactly one of them.
	 */
	public static final int ModeFlagDefault = 1 << 2;
	public static final int ModeFlagForge = 1 << 3;
	
	/**
	 * Both flags sit in bits 16 and 17, far from the mode bits, so a Mode element never clears
	 * them. FlagNotificationServer follows NotificationServerAvailable, and FlagOnPremise is set
	 * only when the on-premise element is accepted.
	 */
	public static final int FlagOnPremise = 1 << 16;
	public static final int FlagNotificationServer = 1 << 17;
	
	/**
	 * Starts at ModeFlagDefault (value 4), the same value an empty or "hybrid" Mode element
	 * produces.
	 */
	public int mode = ModeFlagDefault;

	/**
	 * Set by initialize when the DataSourceManager type is local, and again by
	 * initDataSourceManager. While it is true, the account and persistence databases, system
	 * limits, data store processing, the blob store and the maintenance, token and timer threads
	 * are all skipped.
	 */
	public boolean localMode;
	
	/**
	 * True if any bit of flag is set in mode. With mode = 4 | (1 << 17) = 131076,
	 * hasFlag(FlagNotificationServer) is true and hasFlag(ModeFlagD2c) is false; a mask of several
	 * bits passes if any one of them is set.
	 */
	public boolean hasFlag(int flag) {
		return 0 != (mode & flag);
	}
	
	/**
	 * Used to signal that this mode is cloud mode
	 */
	public boolean cloudMode = false;

	/**
	 * Values of the type attribute. Each parser accepts only some of them (Session, for example,
	 * takes jdbcpool, local and none) and throws invalidAttribute for the rest.
	 */
	static final String TYPE_FILE = "file";
	static final String TYPE_JDBC = "jdbc";
	static final String TYPE_JDBCPOOL = "jdbcpool";
	static final String TYPE_NONE = "none";
	static final String TYPE_LOCAL = "local";
	static final String TYPE_GENERIC = "generic";
	static final String TYPE_DISTRIBUTED = "distributed";
	/**
	 * Ids stored in dataSourceManagerType, persistenceManagerType and sessionManagerType. Those
	 * int fields start at 0, which no id uses, so 0 means the matching element was never parsed.
	 */
	static final int TYPE_ID_FILE = 1;
	static final int TYPE_ID_JDBC = 2;
	static final int TYPE_ID_JDBCPOOL = 3;
	static final int TYPE_ID_NONE = 4;
	static final int TYPE_ID_LOCAL = 5;
	static final int TYPE_ID_GENERIC = 6;
	static final int TYPE_ID_DISTRIBUTED = 7;
	/**
	 * Resolved under getConfigDir(), so initialize reads <DAS home>/config/environment.xml.
	 */
	private static final String ENVIRONMENT_FILE_NAME  = "environment.xml";
	// Name of logger used for initialization messages
	public static final String INITIALIZE_LOGGER_NAME = "datadirect.das.initialize";

	private static final String FILTER_LOGGER_NAME = "datadirect.das.filter";
	
	/**
	 * Delay between retries in milliseconds.
	 */
	private static int retryDelayMs = 1000;
	
	/**
	 * Set the delay between retries.
	 * @param delayMs
	 */
	public static void setRetryDelay(int delayMs)
	{
		// Static, so the delay applies to every Environment in the process. waitBeforeRetry sleeps
		// this many milliseconds between attempts of each retry loop in initialize, and a smaller
		// value shortens those loops in tests.
		retryDelayMs = delayMs;
	}

	/**
	 * Default driver class of the data source manager settings.
	 */
	static final String DEFAULT_DRIVER_CLASS = "com.oursql.jdbc.Driver";

	// Context identifiers
	static final String MESSAGING_CONTEXT = "MESSAGING";
	/**
	 * Each id becomes the server, database, schema and catalog of one of the four placeholder
	 * request sessions built by createRequestSession.
	 */
	static final String SYSTEM_CONTEXT = "SYSTEM";
	static final String FILTER_CONTEXT = "FILTER";
	static final String BACKGROUND_CONTEXT = "BACKGROUND";

	/**
	 * Used as the password of every placeholder context session's ServiceConfig, so no real
	 * credential is stored there.
	 */
	public static final String PLACEHOLDER_PASSWORD = "XXXXXXXXXXXXXXXX";

	public static final Charset UTF8 = StandardCharsets.UTF_8;

	/**
	 * Defaults in seconds for the Session element's children. A child whose text fails
	 * Integer.parseInt leaves the default in place and logs a SEVERE message.
	 */
	private static final int DEFAULT_SERVER_SESSION_TIMEOUT_SECONDS = 900;
	private static final int DEFAULT_SERVER_SESSION_INTERVAL_SECONDS = 60;
	
	private static final int DEFAULT_SESSION_TIMEOUT_SECONDS = 7200;
	private static final int DEFAULT_SESSION_INTERVAL_SECONDS = 180;
	
	/**
	 * One hour in seconds, replaced by an UpdateExpirationThreshold child of Session.
	 * ODataSettings keeps its own, separate threshold.
	 */
	private static final int DEFAULT_UPDATE_EXPIRATION_THRESHOLD_SECONDS = 3600;
	
	private static final int DEFAULT_MIN_CONNECTIONS = 1;
	/**
	 * Used only for the initial dataSourceSettings, together with a literal minimum of 1. A
	 * jdbcpool DataSourceManager element goes through parseDbSettings, whose own defaults are 0, 5
	 * and 3.
	 */
	private static final int DEFAULT_MAX_CONNECTIONS = 5;
	private static final int DEFAULT_RETRY_LIMIT = 10;
	
	/**
	 * catalina.home locates the DAS home as its parent directory and requires catalina.base to be
	 * set as well; catalina.base also supplies the fallback log directory
	 * <catalina.base>/logs/das. DOMAIN_HOME is an environment variable, read only when
	 * catalina.home is absent.
	 */
	private static final String CATALINA_HOME_PROPERTY = "catalina.home";
	private static final String CATALINA_BASE_PROPERTY = "catalina.base";
	private static final String DOMAIN_HOME_ENV = "DOMAIN_HOME";
	
	/**
	 * Directory names joined by resolveHomeDirs. With DOMAIN_HOME set to /d and no catalina.home,
	 * the DAS home is /d/ddcloud/das and its data stores directory is /d/ddcloud/das/datastores.
	 */
	private static final String DDCLOUD_DIR = "ddcloud";
	private static final String DAS_DIR = "das";
	private static final String CONFIG_DIR = "config";
	private static final String DATASTORES_DIR = "datastores";
	private static final String KEYSTORE_DIR = "keystore";
	
	/**
	 * Thread name prefixes handed to UtilNamedThreadFactory, one for the dispatcher's single
	 * thread and one for the shared cached pool.
	 */
	private static final String MESSAGE_DISPATCHER_POOL_PREFIX = "pool-MessageDispatcher-";
	private static final String COMMON_POOL_PREFIX = "pool-DASCommon-";
	
	private static final String CLOCK_THREAD_NAME = "DAS Clock";
	private static final String MONITOR_THREAD_NAME = "DAS Monitor";
	
	private static final String INIT_MQ_SOURCE_METHOD = "Environment.initMessageQueueManager";

	private static final String DRIVERS_DIR_NAME = "drivers";	

	private static final String UNLOCK_KEY = "UNLOCK_KEY_PLACEHOLDER";
	private static final String AUTOREST_DISABLE_PROPERTY = "dd.autorest.disablefeatures";	
	
	private static final long DEFAULT_CACHE_SIZE = 256;


	/**
	 * Set only by the last statement of initialize. A failure anywhere leaves it false, and a
	 * later initialize call runs every step again.
	 */
	private boolean initialized;
	/**
	 * Holds TYPE_ID_FILE, TYPE_ID_JDBCPOOL, TYPE_ID_LOCAL or TYPE_ID_GENERIC once a
	 * DataSourceManager element is parsed. initDataSourceManager rejects any other value,
	 * including the initial 0.
	 */
	private int dataSourceManagerType;
	private boolean useJdbcCloudDb;

	/**
	 * For the file type, url holds the resolved XML path; for jdbcpool, it holds the real
	 * connection settings. For the generic type, driverClass holds the implementation class name
	 * and url holds the Args text passed to its constructor.
	 */
	private DbSettings dataSourceSettings = new DbSettings(this, DEFAULT_DRIVER_CLASS, null, 1,
			DEFAULT_MAX_CONNECTIONS, DEFAULT_RETRY_LIMIT);

	/**
	 * Replaced by the cloudDbMaxBufferPoolSize attribute of a jdbcpool DataSourceManager element
	 * and handed to LogLevelMapper.
	 */
	private int cloudDbMaxBufferPoolSize = 10;
	private java.util.logging.Level defaultLogLevel = java.util.logging.Level.CONFIG;

	/**
	 * TYPE_ID_FILE, TYPE_ID_JDBCPOOL or TYPE_ID_DISTRIBUTED, taken from ExecutionPersistence.
	 * initPersistenceManager builds a manager only for file and distributed.
	 */
	private int persistenceManagerType;
	private DbSettings executionPersistenceSettings = new DbSettings();
	/**
	 * cacheDirDefault comes from ExecutionPersistence and cacheDirectory from the CacheDirectory
	 * element; getCacheDir prefers a non-empty cacheDirectory.
	 */
	private String cacheDirDefault;
	private String cacheDirectory;

	/**
	 * Stays 0 when Session has no Persistence child. initSessionManager treats 0 like none and
	 * answers with a no-op store.
	 */
	private int sessionManagerType;
	/**
	 * Built by parseHMacKeyManager once the HMacKeyManager properties are non-empty; null when no
	 * such element carries attributes.
	 */
	public TokenHeaders tokenHeaders;

	public DbSettings mgmtApiSettings = new DbSettings();

	/**
	 * Filled in place by parseAccountDb. initialize appends the driver's timeout parameters to its
	 * url before building the pool.
	 */
	public DbSettings accountDbSettings = new DbSettings();
	public ConnectionManager connectionManager;
	/**
	 * Stays null until a PersistenceDB element is parsed; outside local mode, initialize then
	 * fails with a ServletException.
	 */
	public DbSettings persistenceDbSettings;
	public PersistenceDbPool persistenceDbPool;
	// the persistence database's token for the node-to-node API (PersistServlet), and
	// the internal API's settings (the GoogleAnalytics element)
	public DataSourceManager persistenceDB;
	public final EnvironmentSettings settings = new EnvironmentSettings();
	public DbSettings jsonParserSettings = new DbSettings();
	/**
	 * Created only outside local mode.
	 */
	public DataSourceStore dataSourceStore;
	/**
	 * Every attribute, type included, of the last auth element whose type is progressId or
	 * perUser; a later such element replaces it wholesale.
	 */
	public Properties authProperties = null;
	/**
	 * Taken from CloudServiceAPI. The user and password are decrypted while parsing, so these
	 * fields hold plain values.
	 */
	public boolean cloudServiceEnabled;
	public String cloudServiceUser;
	public String cloudServicePassword;
	public String cloudServiceUrl;
	/**
	 * Same as the fields above but taken from OEMCloudServiceAPI; dataSourceDirect2 is built from
	 * them.
	 */
	public boolean oemCloudServiceEnabled;
	public String oemCloudServiceUser;
	public String oemCloudServicePassword;
	public String oemCloudServiceUrl;
	/**
	 * Recreated empty at the start of each Environment element and filled by KeyManager.
	 * getKeyManagerProperties returns it, and initialize builds both encryptor pools from it.
	 */
	private Properties dataSourceProperties;
	/**
	 * Created on first use and never cleared. Attributes of several HMacKeyManager elements
	 * accumulate, and a later value replaces an earlier one of the same name.
	 */
	private Properties hmacProperties;
	/**
	 * Filled by CredentialsManager, with type defaulting to "hold"; encryptorDecryptor is built
	 * from it.
	 */
	private Properties credentialsProperties;

	/**
	 * Holds the DAS home, the parent of catalina.home, which is the root of the config, data
	 * stores and drivers paths.
	 */
	private String catalinaHome;
	private String loggingDir;
	private String dataStoresDir;
	private String dataStoreProfilesFile;
	private String driversDir;
	/**
	 * In seconds, taken from the Session element; getSessionTimeoutIntervalMillis scales the
	 * interval by 1000.
	 */
	private int sessionTimeout = DEFAULT_SESSION_TIMEOUT_SECONDS;
	private int sessionTimeoutInterval = DEFAULT_SESSION_INTERVAL_SECONDS;
	private int serverSessionTimeout = DEFAULT_SERVER_SESSION_TIMEOUT_SECONDS;
	private int serverSessionTimeoutInterval = DEFAULT_SERVER_SESSION_INTERVAL_SECONDS;
	private int updateExpirationThreshold = DEFAULT_UPDATE_EXPIRATION_THRESHOLD_SECONDS;
	private MeterSettings meterSettings;
	private ErrorManager errorManager;
	private FileStore fileStore;
	private SessionManager sessionManager;
	private KeyManager keyManager;
	private CacheBackend cacheBackend;
	private CacheBackend altCacheBackend;
	private PluginAuth pluginAuth;
	private DataSourceManagerDelegate dataSourceManagerDelegate;
	private ContentStore dataSourceManager;
	private MessageQueueManager messageQueueManager;
	private MessageQueueDispatcher messageQueueDispatcher;
	/**
	 * Created only for the hybrid, local and TCP2 queue types, where it runs the dispatcher on its
	 * single thread.
	 */
	private ExecutorService messageDispatcherExecutor;
	/**
	 * A DateFormats thread, started at maximum priority and stopped in shutdown by setting
	 * stopRequested.
	 */
	private DateFormats clockThread;
	private MonitorService monitorService;
	private PersistenceCacheCleaner persistenceCacheCleaner;
	private DataStoreProfileLoader dataStoreProfileLoader;

	public DriverRegistry driverRegistry;
	/**
	 * The type attribute of each auth child of Plugins, in document order with duplicates kept. A
	 * new list is made for each Plugins element.
	 */
	public List<String> authTypes;
	public SearchMode searchMode;

	public static AtomicInteger instanceCounter = new AtomicInteger(0);

	/**
	 * Taken from the Monitor element. monitorInterval comes from its MS child and stays 0 without
	 * one.
	 */
	private boolean monitorEnabled;
	private int monitorInterval;

	/**
	 * Four placeholder sessions shared by all threads; prepareContext attaches one of them to the
	 * calling thread's context as its runtime.
	 */
	public RequestSession systemContext;
	public RequestSession messagingContext;
	public RequestSession filterContext;
	public RequestSession backgroundContext;
	
	private PersistenceManager persistenceManager;
	private SessionStore sessionStore;
	
	private UtilStreamBufferPool byteBufferPool;
	private ExecutorService executorService;

	private final ODataSettings odataSettings = new ODataSettings();
	
	private String timeZone;
	/**
	 * True only for environments made by the test constructor. It allows setTestEnvironment, makes
	 * shutdown stop the pool at once, and makes data store processing fail instead of retrying.
	 */
	private boolean testMode;
	
	/**
	 * Replaced twice during startup: first by the logger with the "pre." prefix, then by the
	 * file-backed initialization logger.
	 */
	public Logger logger;
	private Logger filterLogger; 
	private Logger cloudCommonLogger;  
	private Logger onPremiseLogger;
	private boolean useWorkerThread = true;
	private boolean useUnbrandedDrivers;
	/**
	 * Long.MAX_VALUE marks "no install timestamp"; only a readable, numeric config/install file
	 * changes it.
	 */
	private long installTimestamp = Long.MAX_VALUE;
	/**
	 * CONFIG by default. environment.xml may replace these levels, and initLogLevels passes the
	 * result to loggingConfig.levelFor as the fallback.
	 */
	private java.util.logging.Level systemLogLevel = java.util.logging.Level.CONFIG;
	private java.util.logging.Level filterLogLevel = java.util.logging.Level.CONFIG;
	private java.util.logging.Level cloudDbLogLevel = java.util.logging.Level.CONFIG;

	/**
	 * Created in initialize. idleWorkers is used as a stack of reusable workers, and allWorkers
	 * records every worker ever created so that shutdown can stop them; each list is locked on
	 * itself.
	 */
	ArrayList<WorkerThread> idleWorkers;
	ArrayList<WorkerThread> allWorkers;
	ConnectionMaintenanceThread maintenanceThread;
	/**
	 * Next number for a worker's "Worker-N" name. It is read and incremented only under the
	 * allWorkers lock, so names stay unique.
	 */
	int workerCounter = 1;

	/**
	 * Each thread's first get() builds a fresh ThreadLocalContext through initialValue.
	 * clearThreadLocal removes it, so the next get() on that thread starts from a new one.
	 */
	private static final ThreadLocal<ThreadLocalContext> threadLocalContext = new ThreadLocal<ThreadLocalContext>(){
		protected ThreadLocalContext createContext(){
			return new ThreadLocalContext();
		}		
		@Override
		protected ThreadLocalContext initialValue()
		{
			return createContext();
		}
	};	
	
	/**
	 * Static, so the last parsed value applies to the whole process. The DataStoreProfileUsesDB
	 * and DataStoreProfileUsesFile child elements set them; by default profiles use the database
	 * and not files.
	 */
	private static boolean dataStoreProfileUsesDB = true;
	private static boolean dataStoreProfileUsesFile = false;
	
	/**
	 * The accepted type attribute values of MessageQueueManager; initMessageQueueManager throws
	 * for any other string.
	 */
	public static final String MQ_MANAGER_TCP = "MessageQueueManagerTCP";
	public static final String MQ_MANAGER_TCP2 = "MessageQueueManagerTCP2";
	public static final String MQ_MANAGER_HYBRID = "MessageQueueManagerHybrid";
	public static final String MQ_MANAGER_LOCAL = "MessageQueueManagerLocal";
	public static final String MQ_MANAGER_NONE = "MessageQueueManagerNone";
	
	private static final String DATA_SOURCE_MANAGER_DB_SOURCE = "Environment.getDataSourceManagerDB";
	/**
	 * initMessageQueueManager builds the no-op manager when there is no MessageQueueManager
	 * element, or when a TCP type is given without the notification server flag.
	 */
	private String messageQueueManagerType = MQ_MANAGER_NONE;
	/**
	 * Taken from MessageQueueManager attributes; mqAccessKey and mqSecretKey are decrypted while
	 * parsing.
	 */
	public String mqHosts;
	public String mqHostname;
	public int mqPort;
	public int mqTimeout;
	public String mqAccessKey;
	public String mqSecretKey;
	
	// AWS SNS topic for device registration
	public String deviceRegistrationTopic = "arn:aws:sns:us-east-1:000000000000:device-registration-topic";
	
	/**
	 * Null unless the dasBroadcastTopic attribute is set; postMessage and the dispatcher both use
	 * it.
	 */
	public String dasBroadcastTopic;
	/**
	 * Parsing fails unless pollIntervalMs is at least 0 and maxConsumers is at least 1;
	 * pollTimeoutMs is taken as given.
	 */
	public int pollIntervalMs;
	public int pollTimeoutMs;
	public int maxConsumers;
	public boolean enableLoggingListener = false;
	/**
	 * Copy of environmentOnPremise.isUsingSsl(), passed to the TCP v2 queue manager.
	 */
	boolean onPremiseEnabled;
	TokenMaintenanceThread tokenMaintenanceThread;
	private SystemTimerTask systemTimerTask;
	/**
	 * Assigned only by parseCredentialsManager. encryptValue, decryptValue and createEncryptor all
	 * use it, so each encrypted value in environment.xml has to come after the CredentialsManager
	 * element inside Plugins.
	 */
	private EncryptorDecryptor encryptorDecryptor;
	private String encryptionKeyId;
	String hostKey;

	public boolean isOnPremiseEnabledFlag()
	{
		return onPremiseEnabled; 
	}

	Boolean hostnameLookup = null;
	public SessionCacheManager sessionCacheManager;
	public SystemLimits systemLimits;
	public SystemConfigOptionsManager systemConfigOptions;
	private ClassLoaderManager classLoaderManager;
	/**
	 * Static single holder; its monitor also serializes getInstance and release.
	 */
	private static final Holder holder = new Holder();
	/**
	 * Installed by setTestEnvironment. While it is set, getInstance returns it instead of building
	 * an environment.
	 */
	private static Environment testEnvironment = null;
	EnvironmentOnPremise environmentOnPremise;
	/**
	 * Static and public. loadInstallerProperties replaces it with a generator for the
	 * SECURITY_PROVIDER named in update.properties, or for "SUN" when none is named.
	 */
	public static UtilsSecureRandom secureRandom;

	/**
	 * Holds the shared environment and its reference count.
	 */
	private static class Holder
	{
		/**
		 * Declared volatile, though both fields are read and written only inside synchronized
		 * (holder).
		 */
		volatile Environment environment;
		volatile int refCount;
	}

	public EnvironmentOnPremise getEnvironmentOnPremise()  {
		return environmentOnPremise;
	}
	
	public static void setSecureRandom(UtilsSecureRandom random) {
		secureRandom = random;
	}

	public ExternalAuthSettings externalAuthSettings = new ExternalAuthSettings();
	// the OAuth server's settings (the OAuth element)
	public final OAuthSettings oauthSettings = new OAuthSettings();
	// whether the IP white lists apply (the system configuration option ipFilteringEnabled)
	public final IpFilterSettings ipFilterSettings = new IpFilterSettings(this);
	public final ObjectMapperPool mapperPool = new ObjectMapperPool();
	/** Whether CloudSql's /auth trusts the user header on the internal port; no setting turns it on. */
	public boolean internalDASEnabled;
	/** Branding policy of the drivers; none is configured, so unbranded drivers are not disabled. */
	public BrandingPolicy brandingPolicy;

	BlobStore blobStore;
	private JdbcDriverManager jdbcDriverManager;
	private DsAuthManager dsAuthManager;
	/**
	 * Values from SystemLimits.load keyed by SystemLimits keys, such as the persistence pool's
	 * minimum and maximum connections; null in local mode.
	 */
	private Map<Integer, Long> dataStoreMap;
	private CloudDbSettings cloudDbSettings;
	private DataSourceManagerNotifier dataSourceManagerNotifier;
	private DataSourceManagerUtil dataSourceManagerUtil = null;
	/**
	 * Filled by two preloadDataStores calls, the data stores directory first and the drivers
	 * directory second. The TreeMap keeps the Integer keys in ascending order.
	 */
	private TreeMap<Integer, DataSourceProfile> dataStoreConfigs = new TreeMap<>();
	/**
	 * Built only when the matching CloudServiceAPI element is enabled; dataSourceDirect2 comes
	 * from OEMCloudServiceAPI.
	 */
	private DataSourceDirect dataSourceDirect;
	private DataSourceDirect dataSourceDirect2;
	/**
	 * Each pool holds 20 encryptors built at startup from the key manager properties; the
	 * encryptors in the second pool carry omitSalt=true.
	 */
	private ArrayBlockingQueue<EncryptorDecryptor> encryptorPool;
	private ArrayBlockingQueue<EncryptorDecryptor> encryptorPoolOmitSalt;
	private DataStoreDao dataStoreDao;
	
	private SecureRandomWrapper secureRandomWrapper;
	private PrincipalCache principalCache;
	private TokenCache tokenCache;
	private com.ellefen.cloudservice.api.admin.users.UsersApi usersApi;
	private com.ellefen.cloudservice.api.admin.roles.RolesApi rolesApi;
	private UsersDataSourceAPI usersDataSourceApi;
	private com.ellefen.cloudservice.api.admin.permissions.PermissionsApi permissionsApi;
	private com.ellefen.cloudservice.api.admin.audit.OnPremiseConnectorsAuditApi auditApi;
	private com.ellefen.cloudservice.api.admin.limits.LimitsApi limitsApi;
	private WhiteListApi whiteListApi;
	private AuthApi authApi;
	private com.ellefen.cloudservice.api.admin.config.ConfigApi configApi;
	private com.ellefen.cloudservice.api.admin.tenants.TenantsApi tenantsApi;
	private com.ellefen.cloudservice.api.admin.ipFiltering.IpWhiteListApi ipFilteringApi;
	private com.ellefen.cloudservice.api.admin.system.SystemResourceApi systemApi;
	private com.ellefen.cloudservice.api.admin.passwordpolicy.PasswordPolicyApi passwordPolicyAdminApi;
	
	private DataSourceConfigAPI dataSourceConfigApi;
	private com.ellefen.cloudservice.api.mgmt.datasources.SchemaInformationAPI schemaInformationApi;
	private com.ellefen.cloudservice.api.mgmt.datasources.OAuthAPI oauthApi;
	private AccessControlListAPI accessControlListApi;
	private com.ellefen.cloudservice.api.mgmt.version.VersionAPI versionApi;
	private com.ellefen.cloudservice.api.mgmt.pwdpolicy.PasswordPolicyApi passwordPolicyApi;
	private com.ellefen.cloudservice.api.mgmt.message.MessageAPI messageApi;
	private com.ellefen.cloudservice.api.mgmt.mgmt.MgmtAPI mgmtApi;
	private com.ellefen.cloudservice.api.mgmt.oauth.OAuthClientAppAPI oauthClientAppApi;
	private com.ellefen.cloudservice.api.mgmt.ipFiltering.IpWhiteListUserAPI ipWhiteListUserApi;
	private com.ellefen.cloudservice.api.mgmt.datasources.DataSourceBAPI dataSourceBApi;

	private com.ellefen.cloudservice.api.internal.googleanalytics.GoogleAnalyticsHandler googleAnalyticsHandler;
	private com.ellefen.cloudservice.api.internal.login.LoginHandler loginHandler;
	private com.ellefen.cloudservice.whitelist.WhitelistManager whitelistManager;
	private com.ellefen.cloudservice.util.AbAuth abAuth;
	private com.ellefen.cloudservice.odata.auth.ODataAuth oDataAuth;
	private com.ellefen.cloudservice.odata.auth.ODataAuthCredentials oDataAuthCredentials;
	
	private com.ellefen.cloudservice.api.mgmt.auth.MgmtAuth mgmtAuth;
	private com.ellefen.cloudservice.api.admin.auth.AdminAuth adminAuth;
	private com.ellefen.cloudservice.api.internal.auth.InternalAuth internalAuth;
	private com.ellefen.cloudservice.auth.AuthManager authManager;
	private com.ellefen.cloudservice.util.AuthCache authCache;
	private com.ellefen.cloudservice.util.UtilHelper utilHelper;
	/**
	 * The only element name parseEnvironmentXml accepts at top level.
	 */
	private static final String EV_ELEMENT = "Environment";
	
	private static final String MODE_ELEMENT = "Mode";
	private static final String USE_UNBRANDED_DRIVERS_ELEMENT = "UseUnbrandedDrivers";
	private static final String DATA_SOURCE_MANAGER_ELEMENT = "DataSourceManager";
	private static final String PLUGINS_ELEMENT = "Plugins";
	private static final String METER_MANAGER_ELEMENT = "MeterManager";
	private static final String MONITOR_ELEMENT = "Monitor";
	private static final String EXECUTION_PERSISTENCE_ELEMENT = "ExecutionPersistence";
	private static final String PERSISTENCE_ELEMENT = "Persistence";
	private static final String SESSION_ELEMENT = "Session";
	private static final String LIMITS_ELEMENT = "Limits";
	private static final String KEY_MANAGER_ELEMENT = "KeyManager";
	private static final String HMAC_KEY_MANAGER_ELEMENT = "HMacKeyManager";
	private static final String CREDENTIALS_MANAGER_ELEMENT = "CredentialsManager";
	private static final String USE_WORKER_THREAD_ELEMENT = "UseWorkerThread";
	private static final String SYSTEM_LOG_LEVEL_ELEMENT = "SystemLogLevel";
	private static final String FILTER_LOG_LEVEL_ELEMENT = "FilterLogLevel";
	private static final String CLOUD_DB_LOG_LEVEL_ELEMENT = "CloudDbLogLevel";
	private static final String SERVER_SESSION_TIMEOUT_ELEMENT = "ServerSessionTimeout";
	private static final String SERVER_SESSION_TIMEOUT_INTERVAL_ELEMENT = "ServerSessionTimeoutThreadInterval";
	private static final String SESSION_TIMEOUT_ELEMENT = "SessionTimeout";
	private static final String SESSION_TIMEOUT_INTERVAL_ELEMENT = "SessionTimeoutThreadInterval";
	private static final String ACCOUNT_DB_ELEMENT = "AccountDB";
	private static final String PERSISTENCE_DB_ELEMENT = "PersistenceDB";
	private static final String JSON_PARSER_ELEMENT = "JSONParser";
	private static final String CACHE_DIRECTORY_ELEMENT = "CacheDirectory";
	private static final String LOG_CLEANUP_DIRECTORIES_ELEMENT = "LogCleanupDirectories";
	private static final String REQUIRED_LOG_FILES_ELEMENT = "RequiredLogFiles";


	static final String TYPE_ATTRIBUTE = "type";
	private static final String MIN_CONNECTIONS_ATTRIBUTE = "minConnections";
	private static final String MAX_CONNECTIONS_ATTRIBUTE = "maxConnections";
	private static final String MIN_PARSERS_ATTRIBUTE = "minParsers";
	private static final String MAX_PARSERS_ATTRIBUTE = "maxParsers";
	private static final String USE_JDBC_CLOUD_DB_ATTRIBUTE = "useJdbcCloudDb";
	private static final String DEFAULT_LOG_LEVEL_ATTRIBUTE = "defaultLogLevel";
	private static final String CLOUD_DB_MAX_BUFFER_POOL_SIZE_ATTRIBUTE = "cloudDbMaxBufferPoolSize";
	/**
	 * Despite the _ATTRIBUTE suffix, both names are matched as child elements of Environment.
	 */
	private static final String DATA_STORE_PROFILE_USES_DB_ATTRIBUTE = "DataStoreProfileUsesDB";
	private static final String DATA_STORE_PROFILE_USES_FILE_ATTRIBUTE = "DataStoreProfileUsesFile";
	
	private static final String MESSAGE_QUEUE_MANAGER_ELEMENT = "MessageQueueManager";
	private static final String MQ_TYPE_ATTRIBUTE = "type";
	private static final String ACCESS_KEY_ATTRIBUTE = "accessKey";
	private static final String SECRET_KEY_ATTRIBUTE = "secretKey";
	
	private static final String HOSTS_ATTRIBUTE = "hosts";
	private static final String HOSTNAME_ATTRIBUTE = "hostname";
	private static final String PORT_ATTRIBUTE = "port";
	private static final String TIMEOUT_ATTRIBUTE = "timeout";
	private static final String POLL_INTERVAL_MS_ATTRIBUTE = "pollIntervalMs";
	private static final String POLL_TIMEOUT_MS_ATTRIBUTE = "pollTimeoutMs";
	private static final String MAX_CONSUMERS_ATTRIBUTE = "maxConsumers";
	private static final String ENABLE_LOGGING_LISTENER_ATTRIBUTE = "enableLoggingListener";
	private static final String DEVICE_REGISTRATION_TOPIC_ATTRIBUTE = "deviceRegistrationTopic";
	private static final String DAS_BROADCAST_TOPIC_ATTRIBUTE = "dasBroadcastTopic";

	private static final String ODATA_ELEMENT = "OData";
	private static final String MGMT_API_ELEMENT = "MGMTAPI";
	
	private static final String RETRY_LIMIT_ATTRIBUTE = "retryLimit";
	private static final String CLOUD_SERVICE_API_ELEMENT = "CloudServiceAPI";
	private static final String OEM_CLOUD_SERVICE_API_ELEMENT = "OEMCloudServiceAPI";
	private static final String ENABLED_ATTRIBUTE = "enabled";

	private static final String NOTIFICATION_SERVER_AVAILABLE_ELEMENT = "NotificationServerAvailable";
	/**
	 * The Mode element's text is compared with these ignoring case; empty text counts as hybrid.
	 */
	private static final String D2C_MODE = "d2c";
	private static final String FORGE_MODE = "forge";
	private static final String HYBRID_MODE = "hybrid";
	/**
	 * Unlike the other element names, this one is matched ignoring case.
	 */
	private static final String OUT_OF_MEMORY_TEST_ELEMENT = "OutOfMemoryTest";
	
	/**
	 * Get API to handle DataSourceConfig requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The DataSourceConfig API
	 */
	public synchronized DataSourceConfigAPI getDataSourceConfigAPI()
	{
		// Every lazy getter in this group synchronizes on this environment, so concurrent first
		// calls build a single instance, and all of them share one lock. Each passes this
		// environment to the new object's constructor.
		if (dataSourceConfigApi == null)
		{
			dataSourceConfigApi = new DataSourceConfigAPI(this);
		}
		return dataSourceConfigApi;
	}
	
	/**
	 * Get API to handle SchemaInformation requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The SchemaInformation API
	 */
	public synchronized com.ellefen.cloudservice.api.mgmt.datasources.SchemaInformationAPI getSchemaInformationAPI()
	{
		if (schemaInformationApi == null)
		{
			schemaInformationApi = new com.ellefen.cloudservice.api.mgmt.datasources.SchemaInformationAPI(this);
		}
		return schemaInformationApi;
	}
	
	/**
	 * Get API to handle OAuth requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The OAuth API
	 */
	public synchronized com.ellefen.cloudservice.api.mgmt.datasources.OAuthAPI getOAuthAPI()
	{
		if (oauthApi == null)
		{
			oauthApi = new com.ellefen.cloudservice.api.mgmt.datasources.OAuthAPI(this);
		}
		return oauthApi;
	}
	
	/**
	 * Get API to handle ACL requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The ACL API
	 */
	public synchronized AccessControlListAPI getAccessControlListAPI()
	{
		if (accessControlListApi == null)
		{
			accessControlListApi = new AccessControlListAPI(this);
		}
		return accessControlListApi;
	}

	/**
	 * Get API to handle Version requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The Version API
	 */
	public synchronized com.ellefen.cloudservice.api.mgmt.version.VersionAPI getVersionAPI()
	{
		if (versionApi == null)
		{
			versionApi = new com.ellefen.cloudservice.api.mgmt.version.VersionAPI(this);
		}
		return versionApi;
	}
	
	/**
	 * Get API to handle password policy requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The password policy API
	 */
	public synchronized com.ellefen.cloudservice.api.mgmt.pwdpolicy.PasswordPolicyApi getPasswordPolicyApi()
	{
		if (passwordPolicyApi == null)
		{
			passwordPolicyApi = new com.ellefen.cloudservice.api.mgmt.pwdpolicy.PasswordPolicyApi(this);
		}
		return passwordPolicyApi;
	}
	
	/**
	 * Get API to handle messaging requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The message API
	 */
	public synchronized com.ellefen.cloudservice.api.mgmt.message.MessageAPI getMessageAPI()
	{
		if (messageApi == null)
		{
			messageApi = new com.ellefen.cloudservice.api.mgmt.message.MessageAPI(this);
		}
		return messageApi;
	}
	
	/**
	 * Get API to handle management requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The MGMT API
	 */
	public synchronized com.ellefen.cloudservice.api.mgmt.mgmt.MgmtAPI getMgmtAPI()
	{
		if (mgmtApi == null)
		{
			mgmtApi = new com.ellefen.cloudservice.api.mgmt.mgmt.MgmtAPI(this);
		}
		return mgmtApi;
	}
	
	/**
	 * Get API to handle OAuth client application requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The OAuth client application API
	 */
	public synchronized com.ellefen.cloudservice.api.mgmt.oauth.OAuthClientAppAPI getOAuthClientAppAPI() throws ServiceException
	{
		// The constructor can throw ServiceException. The field then stays null, and the next call
		// tries again.
		if (oauthClientAppApi == null)
		{
			oauthClientAppApi = new com.ellefen.cloudservice.api.mgmt.oauth.OAuthClientAppAPI(this);
		}
		return oauthClientAppApi;
	}
	
	/**
	 * Get API to handle IP whitelist user requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The IP whitelist user API
	 */
	public synchronized com.ellefen.cloudservice.api.mgmt.ipFiltering.IpWhiteListUserAPI getIpWhiteListUserAPI()
	{
		if (ipWhiteListUserApi == null)
		{
			ipWhiteListUserApi = new com.ellefen.cloudservice.api.mgmt.ipFiltering.IpWhiteListUserAPI(this);
		}
		return ipWhiteListUserApi;
	}

	/**
	 * Get API to handle users requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The Users API
	 */
	public synchronized com.ellefen.cloudservice.api.admin.users.UsersApi getUsersApi()
	{
		if (usersApi == null)
		{
			usersApi = new com.ellefen.cloudservice.api.admin.users.UsersApi(this);
		}
		return usersApi;
	}

	/**
	 * Get API to handle roles requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The Roles API
	 */
	public synchronized com.ellefen.cloudservice.api.admin.roles.RolesApi getRolesApi()
	{
		if (rolesApi == null)
		{
			rolesApi = new com.ellefen.cloudservice.api.admin.roles.RolesApi(this);
		}
		return rolesApi;
	}

	/**
	 * Get API to handle users-datasources requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The Users-datasources API
	 */
	public synchronized UsersDataSourceAPI getUsersDataSourceAPI()
	{
		if (usersDataSourceApi == null)
		{
			usersDataSourceApi = new UsersDataSourceAPI(this);
		}
		return usersDataSourceApi;
	}

	/**
	 * Get API to handle permissions requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The Permissions API
	 */
	public synchronized com.ellefen.cloudservice.api.admin.permissions.PermissionsApi getPermissionsApi()
	{
		if (permissionsApi == null)
		{
			permissionsApi = new com.ellefen.cloudservice.api.admin.permissions.PermissionsApi(this);
		}
		return permissionsApi;
	}

	/**
	 * Get API to handle connectors audit requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The connectors audit API
	 */
	public synchronized com.ellefen.cloudservice.api.admin.audit.OnPremiseConnectorsAuditApi getAuditApi()
	{
		if (auditApi == null)
		{
			auditApi = new com.ellefen.cloudservice.api.admin.audit.OnPremiseConnectorsAuditApi(this);
		}
		return auditApi;
	}

	/**
	 * Get API to handle limits requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The Limits API
	 */
	public synchronized com.ellefen.cloudservice.api.admin.limits.LimitsApi getLimitsApi()
	{
		if (limitsApi == null)
		{
			limitsApi = new com.ellefen.cloudservice.api.admin.limits.LimitsApi(this);
		}
		return limitsApi;
	}

	/**
	 * Get API to handle white list requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The white list API
	 */
	public synchronized WhiteListApi getWhiteListApi()
	{
		if (whiteListApi == null)
		{
			whiteListApi = new WhiteListApi(this);
		}
		return whiteListApi;
	}
	
	/**
	 * Get API to handle request authorization.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The auth API
	 */
	public synchronized AuthApi getAuthApi() throws ServiceException
	{
		// As with the OAuth client application API, a ServiceException from the constructor leaves
		// authApi null, so a later call retries.
		if (authApi == null)
		{
			authApi = new AuthApi(this);
		}
		return authApi;
	}
	
	/**
	 * Get API to handle DAS configuration requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The config API
	 */
	public synchronized com.ellefen.cloudservice.api.admin.config.ConfigApi getConfigApi()
	{
		if (configApi == null)
		{
			configApi = new com.ellefen.cloudservice.api.admin.config.ConfigApi(this);
		}
		return configApi;
	}

	
	/**
	 * Get API to handle tenants requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The tenants API
	 */
	public synchronized com.ellefen.cloudservice.api.admin.tenants.TenantsApi getTenantsApi()
	{
		if (tenantsApi == null)
		{
			tenantsApi = new com.ellefen.cloudservice.api.admin.tenants.TenantsApi(this);
		}
		return tenantsApi;
	}

	/**
	 * Get API to handle IP white list requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The IP white list API
	 */
	public synchronized com.ellefen.cloudservice.api.admin.ipFiltering.IpWhiteListApi getIpWhiteListApi()
	{
		if (ipFilteringApi == null)
		{
			ipFilteringApi = new com.ellefen.cloudservice.api.admin.ipFiltering.IpWhiteListApi(this);
		}
		return ipFilteringApi;
	}
	
	/**
	 * Get API to handle system requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The System API
	 */
	public synchronized com.ellefen.cloudservice.api.admin.system.SystemResourceApi getSystemApi()
	{
		if (systemApi == null)
		{
			systemApi = new com.ellefen.cloudservice.api.admin.system.SystemResourceApi(this);
		}
		return systemApi;
	}
	
	/**
	 * Get API to handle admin password policy requests.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The password policy API
	 */
	public synchronized com.ellefen.cloudservice.api.admin.passwordpolicy.PasswordPolicyApi getPasswordPolicyAdminApi()
	{
		if (passwordPolicyAdminApi == null)
		{
			passwordPolicyAdminApi = new com.ellefen.cloudservice.api.admin.passwordpolicy.PasswordPolicyApi(this);
		}
		return passwordPolicyAdminApi;
	}

	/**
	 * Get the whitelist manager.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The whitelist manager
	 */
	public synchronized com.ellefen.cloudservice.whitelist.WhitelistManager getWhitelistManager()
	{
		if (whitelistManager == null)
		{
			whitelistManager = new com.ellefen.cloudservice.whitelist.WhitelistManager(this);
		}
		return whitelistManager;
	}
	
	/**
	 * Get API to handle Data Sources B APIs.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The data source B API
	 */
	public synchronized com.ellefen.cloudservice.api.mgmt.datasources.DataSourceBAPI getDataSourceBAPI()
	{
		if (dataSourceBApi == null)
		{
			dataSourceBApi = new com.ellefen.cloudservice.api.mgmt.datasources.DataSourceBAPI(this);
		}
		return dataSourceBApi;
	}
	
	/**
	 * Get handler for Google Analytics.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The Google Analytics handler
	 */
	public synchronized com.ellefen.cloudservice.api.internal.googleanalytics.GoogleAnalyticsHandler getGoogleAnalyticsHandler()
	{
		if (googleAnalyticsHandler == null)
		{
			googleAnalyticsHandler = new com.ellefen.cloudservice.api.internal.googleanalytics.GoogleAnalyticsHandler(this);
		}
		return googleAnalyticsHandler;
	}
	
	/**
	 * Get handler for logins.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return The login handler
	 */
	public synchronized com.ellefen.cloudservice.api.internal.login.LoginHandler getLoginHandler()
	{
		if (loginHandler == null)
		{
			loginHandler = new com.ellefen.cloudservice.api.internal.login.LoginHandler(this);
		}
		return loginHandler;
	}

	/**
	 * Get the AB auth.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return the AB auth
	 */
	public synchronized com.ellefen.cloudservice.util.AbAuth getAbAuth()
	{
		if (abAuth == null)
		{
			abAuth = new com.ellefen.cloudservice.util.AbAuth(this);
		}
		return abAuth;
	}

	/**
	 * Get the OData auth.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return the OData auth
	 */
	public synchronized com.ellefen.cloudservice.odata.auth.ODataAuth getODataAuth()
	{
		if (oDataAuth == null)
		{
			oDataAuth = new com.ellefen.cloudservice.odata.auth.ODataAuth(this);
		}
		return oDataAuth;
	}
	
	/**
	 * Get the OData authenticated credentials.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return the OData auth credentials
	 */
	public synchronized com.ellefen.cloudservice.odata.auth.ODataAuthCredentials getODataAuthCredentials()
	{
		if (oDataAuthCredentials == null)
		{
			oDataAuthCredentials = new com.ellefen.cloudservice.odata.auth.ODataAuthCredentials(this);
		}
		return oDataAuthCredentials;
	}
	
	/**
	 * Get the management auth.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return the management auth
	 */
	public synchronized com.ellefen.cloudservice.api.mgmt.auth.MgmtAuth getMgmtAuth()
	{
		if (mgmtAuth == null)
		{
			mgmtAuth = new com.ellefen.cloudservice.api.mgmt.auth.MgmtAuth(this);
		}
		return mgmtAuth;
	}
	
	/**
	 * Get the Internal auth. This is created lazily so memory is only allocated if it is needed.
	 * 
	 * @return the Internal auth
	 */
	public synchronized com.ellefen.cloudservice.api.internal.auth.InternalAuth getInternalAuth()
	{
		if (internalAuth == null)
		{
			internalAuth = new com.ellefen.cloudservice.api.internal.auth.InternalAuth(this);
		}
		return internalAuth;
	}

	/**
	 * Get the admin auth.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return the admin auth
	 */
	public synchronized com.ellefen.cloudservice.api.admin.auth.AdminAuth getAdminAuth()
	{
		if (adminAuth == null)
		{
			adminAuth = new com.ellefen.cloudservice.api.admin.auth.AdminAuth(this);
		}
		return adminAuth;
	}

	/**
	 * Get the AuthManager.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return the AuthManager
	 */
	public synchronized com.ellefen.cloudservice.auth.AuthManager getAuthManager()
	{
		if (authManager == null)
		{
			authManager = new com.ellefen.cloudservice.auth.AuthManager(this);
		}
		return authManager;
	}

	/**
	 * Get the AuthCache.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return the AuthCache
	 */
	public synchronized com.ellefen.cloudservice.util.AuthCache getAuthCache()
	{
		if (authCache == null)
		{
			authCache = new com.ellefen.cloudservice.util.AuthCache(this);
		}
		return authCache;
	}

	/**
	 * Get the static library methods.  This is created lazily so 
	 * memory is only allocated if it is needed.
	 * 
	 * @return the static library methods
	 */
	public synchronized com.ellefen.cloudservice.util.UtilHelper getUtilHelper()
	{
		if (utilHelper == null)
		{
			utilHelper = new com.ellefen.cloudservice.util.UtilHelper(this);
		}
		return utilHelper;
	}

	
	/**
	 * Generate message and continue after database exception.  The exception itself
	 * is not passed to the logger; only its description is logged.
	 * 
	 * @param logger
	 * @param action Action that was taking place when error occurred
	 * @param ex
	 */
	private void logDatabaseError(Logger logger, String action, Exception ex)
	{
		// Only the text from ErrorManager.describeThrowable is logged, without the stack trace.
		// Callers then sleep and retry, so each failed attempt adds one WARNING line.
		if (logger.isLoggable(Level.WARNING))
		{
			logger.warning("Unable to " + action + ", most likely due to a database problem. Error: " + ErrorManager.describeThrowable(ex));
		}
	}
	
	/**
	 * Get the environment for the service.  If necessary this will initialize the environment.
	 * 
	 * @return Environment object.
	 * @throws ServletException Unable to create environment
	 */
	public static Environment getInstance() throws ServletException
	{
		Environment env;
		// One lock covers both creation and counting, so two first callers cannot build two
		// environments. While initialize runs, every other getInstance and release waits.
		synchronized (holder)
		{
			if (holder.environment == null)
			{
				// If no test environment has been installed, create new Environment
				if (testEnvironment == null)
				{
					env = new Environment();
					// initialize runs before the environment is stored. If it throws,
					// holder.environment stays null, and the next getInstance builds a fresh
					// Environment.
					env.initialize();
				}
				else
				{
					// The installed test environment is used as it is; initialize is not called on
					// it.
					env = testEnvironment;
				}
				holder.environment = env;
				// Each getInstance counts as one reference and should be paired with one release;
				// the count starts at 1 for the call that created the environment.
				holder.refCount = 1;
			}
			else
			{
				holder.refCount++;
			}
			// Both branches end here, so the caller receives whatever the holder now holds.
			env = holder.environment;
		}
		return env;
	}

	/**
	 * Install a mock environment.  This allows unit tests
	 *  to provide a mock environment rather than creating a real
	 *  one.
	 * @param env Environment to install.
	 * @throws ServletException 
	 */
	public static void setTestEnvironment(Environment env) throws ServletException
	{
		// Accepts null, to uninstall, or an environment from the test constructor, where testMode
		// is true. It does not touch the holder, so it takes effect only the next time getInstance
		// finds holder.environment null.
		if (env == null || env.testMode)
		{
			testEnvironment = env;
		}
		else
		{
			throw new ServletException("This method can only be invoked with a mock test environment");
		}
	}

	/**
	 * Release environment.  When the last reference is released,
	 * the environment will be shutdown.
	 */
	public static void release()
	{
		synchronized (holder)
		{
			// A release with no reference held does nothing.
			if (holder.environment == null)
			{
				return;
			}
			// With three getInstance calls held, the third release brings refCount to 0, empties
			// the holder and shuts the environment down. A fourth release finds the holder empty
			// and returns.
			holder.refCount--;
			if (holder.refCount == 0)
			{
				Environment env = holder.environment;
				holder.environment = null;
				// An installed test environment is removed from the holder but not shut down, so
				// its lifetime is left to the test.
				if (env != testEnvironment)
				{
					env.shutdown();
				}
			}
		}
	}

	/**
	 * Create environment object.  Only a single environment object is
	 * expected to exist; references to it are counted.
	 */
	private Environment()
	{
	}

	/**
	 * Constructor intended for test environment.
	 * @param catalinaHomeDir Path of DAS home directory
	 * @param dataStoresDir Path of data store directory
	 * @param dataStoreProfilesFile Path of data store profiles file
	 * @param keyStoreDir Key store directory
	 * @param driversDir
	 * @throws IOException 
	 */
	Environment(String catalinaHomeDir, String dataStoresDir, String dataStoreProfilesFile, String keyStoreDir, String driversDir) throws IOException
	{
		// Presetting these paths makes resolveHomeDirs keep them instead of deriving them from
		// catalina.home. resolveKeystoreLocation can still replace keyStoreDir.
		this.catalinaHome = catalinaHomeDir;
		this.dataStoresDir = dataStoresDir;
		this.dataStoreProfilesFile = dataStoreProfilesFile;
		this.keyStoreDir = keyStoreDir;
		this.driversDir = driversDir;
		this.testMode = true;
		internalHostName = "internal.host";
		// An IP literal, so InetAddress.getByName parses it without a name lookup.
		inetAddress = InetAddress.getByName("0.0.0.0");
		loggingDir = catalinaHomeDir + File.separatorChar + "logs";
		File logRoot = new File( loggingDir );
		if( logRoot.exists() ) {
			// Existing files under <home>/logs are deleted but the directory is kept, so each test
			// starts with empty logs. initLogging may later point loggingDir elsewhere.
			FileUtils.cleanDirectory(logRoot);
		}
	}
	/**
	 * Create a request session.  RequestSession are used to share
	 * data across the semantic API, dispatcher, and filter.
	 * @param context System, Filter, Messaging or Background
	 * @return RequestSession instance
	 */
	private RequestSession createRequestSession(String context)
	{
		// Builds a ServiceSource with placeholder credentials, no timeout, and every location
		// field named after the context: createRequestSession("FILTER") gives server, database,
		// schema, catalog and default catalog all equal to "FILTER".
		ServiceSource serviceSource = new ServiceSource(this);
		serviceSource.setUsername("none");
		serviceSource.setPassword("none");
		serviceSource.setTimeout(0L);
		serviceSource.setUrl("none");
		serviceSource.setServer(context);
		serviceSource.setDatabase(context);
		serviceSource.setSchema(context);
		serviceSource.setCatalog(context);
		serviceSource.setDefaultCatalog(context);
		ServiceConfig serviceConfig = new ServiceConfig( serviceSource );
		serviceConfig.password = PLACEHOLDER_PASSWORD;
		return new RequestSession(this, serviceConfig, 0, 0, null, false, null);
	}

	private void waitBeforeRetry() throws ServletException
	{
		try
		{
			// Sleeps for the static retryDelayMs. The retry loops in initialize have no attempt
			// limit, so this sleep paces them and an interrupt ends them.
			Thread.sleep(retryDelayMs);
		}
		catch (InterruptedException ex)
		{
			// The interrupt flag is restored before the ServletException is thrown; the exception
			// ends the retry loop and aborts initialize.
			Thread.currentThread().interrupt();
			throw new ServletException(ex);
		}
	}

	/**
	 * @return True if the environment has been initialized
	 */
	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Load the installer's update properties.
	 * @throws ServletException
	 */
	void loadUpdateProperties() throws ServletException{
		// Starts from an empty Properties every time, so resolveKeystoreLocation and
		// loadInstallerProperties can call getProperty even when the file is missing or
		// unreadable.
		updateProperties = new Properties();
		installDir = this.getInstallDir();
		if(null != installDir ){
			// With installDir /opt/app, the file read is /opt/app/update.properties.
			String path = installDir + File.separatorChar + UPDATE_PROPERTIES_FILE;
			File installFile = new File(path);
			if(installFile.exists() && installFile.isFile()){
				try(FileReader reader = new FileReader(installFile)) {
					updateProperties.load(reader);
				} catch (IOException e) {
					// A read failure is only logged; startup goes on with whatever properties were
					// loaded.
					if(null != logger && logger.isLoggable(Level.SEVERE)){
						logger.log(Level.SEVERE, "Properties file "+path+" not found", e);
					}
				}
			}else{
				if(null != logger && logger.isLoggable(Level.WARNING)){
					logger.log(Level.WARNING, "Properties file "+path+" doesnt exist");
				}
			}
		}else{
			if(null != logger && logger.isLoggable(Level.WARNING)){
				logger.log(Level.WARNING, "Install Directory not found ");
			}
		}
	}
	void resolveKeystoreLocation() throws ServletException {

		// Priority is KEY_LOCATION from update.properties, then <installDir>/keystore, then any
		// value already set (such as one from the test constructor), and last <DAS
		// home>/../keystore in canonical form. With no KEY_LOCATION and installDir /opt/app, the
		// result is /opt/app/keystore.
		String keystoreLocation = updateProperties.getProperty(KEY_LOCATION_PROPERTY);	

		if(null != keystoreLocation){
			keyStoreDir = keystoreLocation;
		}else if(null != installDir ){
			keyStoreDir = installDir + File.separatorChar + KEYSTORE_DIR;
		}

		if(null == keyStoreDir){
			try {
				// Needs catalinaHome, so the home directories have to be resolved before
				// initLogging runs.
				File f = new File(catalinaHome + File.separatorChar + ".." + File.separatorChar + KEYSTORE_DIR);
				keyStoreDir = f.getCanonicalPath();
			} catch (IOException e) {
				throw new ServletException("Error locating keystore directory", e);
			}
		}
		if(logger != null && logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "Keystore Location Set to : "+keyStoreDir);
		}
	}

	void initLogging() throws ServletException
	{

		// A temporary logger, whose messages go through the parent handlers of the logging
		// configuration until the log directory is known.
		logger = Logger.getLogger("pre." + INITIALIZE_LOGGER_NAME); //NON-NLS
		// update.properties is loaded first because the keystore location read from it decides
		// where LoggingConfig finds its settings.
		loadUpdateProperties();
		// Update Location to keystore
		resolveKeystoreLocation();
		// Resolve the logging directory through the keystore logging configuration
		loggingConfig = new LoggingConfig(keyStoreDir);
		// resolveDirectory receives the current loggingDir, which is null normally and <home>/logs
		// after the test constructor.
		loggingDir = loggingConfig.resolveDirectory(loggingDir);

		if(null == loggingDir ){
			// Fall back to the Tomcat base directory
			String logDirFromSystem = System.getProperty(CATALINA_BASE_PROPERTY);
			if(logDirFromSystem != null){
				// With catalina.base /srv/base, the fallback is /srv/base/logs/das.
				loggingDir = logDirFromSystem 
						+ File.separatorChar +"logs" 
						+ File.separatorChar+ DAS_DIR;
			}
		}

		if(null == loggingDir ){
			if(logger != null && logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Could Not set logging Directory");
			}
			throw new ServletException("Missing Log Directory in DAS startup arguments ,Please add hdplogging.properties in keystore location or add following argument : ELLEFEN.loggingDir");
		}

		// With installDir /opt/app, "{ddcloud-home}/logs" becomes /opt/app/logs. Without
		// installDir, the placeholder stays in the path.
		if(loggingDir.contains("{ddcloud-home}")){
			if(null != installDir ){
				loggingDir = loggingDir.replace("{ddcloud-home}", installDir);			
			}
		}

		if(logger != null && logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "Setting Log Directory to : "+loggingDir);	
		}

		File logRoot = new File( loggingDir );
		try {
			// The boolean from mkdirs is ignored, so an existing directory and a failed creation
			// look the same here; only a SecurityException stops startup.
			logRoot.mkdirs() ;
		}catch(SecurityException e) {
			throw new ServletException("Failed to create logging directory , Please check write permission to logging directory" + " , error : " +e.getMessage(), e);
		}

		// FileStore and ErrorManager are created here, before environment.xml is parsed, because
		// the parsers and the later steps of initialize call errorManager.
		fileStore  = new FileStore();
		// Initialize ErrorManager
		errorManager = new ErrorManager();

		// Initialize the initialization logger
		logger = Logger.getLogger( INITIALIZE_LOGGER_NAME );
		// Same name as the temporary logger without the "pre." prefix. With parent handlers off,
		// initialization messages from here on go only to the "ddcloud." files in loggingDir.
		logger.setLevel( Level.CONFIG );
		logger.setUseParentHandlers(false);
		LogFileHandler handler = new LogFileHandler( loggingDir, "ddcloud." , null );
		logger.addHandler(handler);
		StringBuilder builder  = new StringBuilder();
		builder.append("Successfully Initiated Logging Directory , ")
		.append("[loggingDirectory=").append(loggingDir).append("],")
		.append("[hdpKeyStoreDirectory=").append(keyStoreDir).append("]");
		logger.info(builder.toString());
	}

	private void initLogLevels() {
		// Must run after environment.xml is parsed and after the four context sessions exist. Each
		// level passes the parsed value, or CONFIG, to loggingConfig.levelFor as its fallback, and
		// the system level is applied to the sessions' loggers.
		filterLogLevel = loggingConfig.levelFor("filter", filterLogLevel);
		filterLogger = Logger.getLogger( FILTER_LOGGER_NAME );
		filterLogger.setLevel(filterLogLevel);
		filterLogger.setUseParentHandlers(false);
		// Filter messages go to their own "filter." files and not to parent handlers.
		LogFileHandler filterHandler = new LogFileHandler( loggingDir, "filter." , null );
		filterLogger.addHandler(filterHandler);

		systemLogLevel = loggingConfig.levelFor("system", systemLogLevel);
		// All four context sessions share one level, the system level.
		systemContext.logger.setLevel( systemLogLevel );
		messagingContext.logger.setLevel( systemLogLevel );
		filterContext.logger.setLevel( systemLogLevel );
		backgroundContext.logger.setLevel( systemLogLevel );

		cloudDbLogLevel = loggingConfig.levelFor("clouddb", cloudDbLogLevel);
		// The datadirect.cloud.common logger gets the clouddb level and its own "clouddb." files.
		cloudCommonLogger = Logger.getLogger( "datadirect.cloud.common" );
		cloudCommonLogger.setLevel(cloudDbLogLevel);
		cloudCommonLogger.setUseParentHandlers(false);
		LogFileHandler cloudCommonHandler = new LogFileHandler( loggingDir, "clouddb." , null );
		cloudCommonLogger.addHandler(cloudCommonHandler);

		StringBuilder builder  = new StringBuilder();
		builder.append("Successfully Initiated Logging Levels , ")
		.append("[systemLogLevel=").append(systemLogLevel)
		.append("[filterLogLevel=").append(filterLogLevel).append("],")
		.append("[cloudDbLogLevel=").append(cloudDbLogLevel).append("]");
		logger.info(builder.toString());
	}
	
	/**
	 * Initialize environment and logging.
	 * @throws ServletException Fatal error during initialization
	 */
	void initialize() throws ServletException
	{
		// A repeated call on an initialized environment returns at once. After a failed call the
		// flag is still false, so everything runs again.
		if(initialized)
		{
			return;
		}
	
		ThreadLocalContext tlc;
	
		// Installed first, so it exists for every object this method constructs.
		setDataSourceManagerNotifier(new DataSourceManagerNotifier(this));
		// Resolve Directories first: the keystore fallback in initLogging reads catalinaHome.
		resolveHomeDirs();
		// Init Logger
		initLogging();
		// Init Installation Properties
		loadInstallerProperties();
		if (logger.isLoggable(Level.INFO))
		{
			logger.info("DAS Home:         " + getDasHome());
			logger.info("Config Dir:       " + this.getConfigDir());
			logger.info("DataStores Dir:   " + this.getDataStoresDir());
			logger.info("Keystore Dir:     " + this.getKeystoreDir());
			logger.info("Logging Dir:      " + this.getLoggingDir());
		}
	
		// Must exist before parsing because the Limits element is parsed into it. After the system
		// limits load it also receives applyLimits, and getTimeoutParams reads its timeout.
		meterSettings = new MeterSettings( logger);

		// Initialize request sessions
		systemContext = createRequestSession( SYSTEM_CONTEXT );
		messagingContext = createRequestSession( MESSAGING_CONTEXT );
		filterContext = createRequestSession( FILTER_CONTEXT );
		backgroundContext = createRequestSession( BACKGROUND_CONTEXT );
		
		// Binds systemContext to this thread's context. The same object is passed to
		// SystemLimits.load and systemConfigOptions.load, and it carries the data store log
		// messages further down.
		tlc = systemContext( "[initialize environment]" );
		
		// These lists must exist before any acquireWorkerThread or returnWorkerThread call, since
		// both methods lock on them.
		allWorkers = new ArrayList<WorkerThread>();
		idleWorkers = new ArrayList<WorkerThread>();
		String filename = getConfigDir() + File.separatorChar + ENVIRONMENT_FILE_NAME;
		if (logger.isLoggable(Level.INFO))
		{
			logger.info("Getting Environment info from " + filename);
		}
		File file = new File( filename );
		// A missing file, unreadable XML or any other failure that is not a ServiceException is
		// logged as a read error; both kinds of failure abort startup.
		try (InputStream in = new FileInputStream( file ) ) {
			parseEnvironmentXml(in);
		}
		catch(ServiceException ex) {
			logger.log(Level.SEVERE, "Error initializing environment", ex);
			throw new ServletException(ex);
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Error reading environment file", ex);
			throw new ServletException(ex);
		}
	
		// The optional config/install file holds a number. At most 50 characters are read in one
		// call and the trimmed text is parsed as a long, so " 12345\n" gives 12345; an empty file
		// or non-numeric text leaves installTimestamp at Long.MAX_VALUE.
		File install = new File( getConfigDir() + File.separatorChar + "install");
		if (install.exists())
		{
			FileReader in = null;
			try
			{
				char[] chars = new char[50];
				in = new FileReader( install );
				int len = in.read( chars );
				if (len != -1)
				{
					String timeStamp = new String( chars, 0, len );
					installTimestamp = Long.parseLong( timeStamp.trim() );
				}
			}
			catch (Exception ex1)
			{
				if (logger.isLoggable(Level.INFO))
				{
					logger.info("Error processing install file:" + ex1.toString());
				}
			}
			finally
			{
				if (in != null) try { in.close(); } catch( IOException ex2 ) {}
			}
		}
	
		// Runs after parsing, so the levels from environment.xml act as the fallbacks.
		initLogLevels();

		// Start clock thread
		clockThread = new DateFormats();
		// shutdown stops this thread only by setting stopRequested; it is not joined.
		clockThread.setName(CLOCK_THREAD_NAME);
		clockThread.setPriority(Thread.MAX_PRIORITY);
		clockThread.start();
		
		logger.log(Level.INFO,"Clock Thread has started");

		byteBufferPool = new UtilStreamBufferPool( 10, 32768 );

		// Initialize the pool
		executorService = Executors.newCachedThreadPool(new UtilNamedThreadFactory(COMMON_POOL_PREFIX));
		
		// Read from the user.timezone system property, which may be null, and logged for
		// reference.
		timeZone = System.getProperty("user.timezone");
		logger.log(Level.INFO, "[timezone=" + timeZone + "]");
	
		// TYPE_ID_LOCAL is the local DataSourceManager type. Local mode skips the data source store
		// and every account and persistence database step below.
		if (dataSourceManagerType != TYPE_ID_LOCAL)
		{
			dataSourceStore = new DataSourceStore(this, errorManager);
		}	
		else {
			localMode = true;
		}
		
		// Setup Account Database Connection for environments other than local mode
		if (!localMode)
		{
			// As for the PersistenceDB below, every pooled connection gets the timeout parameters.
			accountDbSettings.url += getTimeoutParams( accountDbSettings.driverClass );
			// The account pool uses the default query type and write statement key; the
			// persistence pool below uses the persistence variants, with limits from the database.
			DbConnectionPoolConfig dbConnectionPoolConfig = new DbConnectionPoolConfig(this, "Account DB", accountDbSettings,
					QueryType.defaultType(), WriteStatementKey.defaultKey());
			// Loops until the ConnectionManager constructor succeeds. Each failure logs one
			// warning and sleeps retryDelayMs, and only success or an interrupt leaves the loop.
			while( true )
			{
				try {
					connectionManager = new ConnectionManager( this, accountDbSettings.minConnections, accountDbSettings.maxConnections, dbConnectionPoolConfig);
					break;
				}
				catch( Exception ex) {
					logDatabaseError( logger, "create AccountDB object", ex );
				}
				waitBeforeRetry();
			}
			
			while( true ) {
				try {
					// The limits come from the account database just connected, and the load is
					// retried like the pool. The map sizes the persistence pool, the blob store
					// and the JDBC driver manager.
					dataStoreMap = SystemLimits.load( tlc );
					// the meter settings that system limits take the place of
					meterSettings.applyLimits( dataStoreMap );
					break;
				}
				catch( ServiceException ex) {
					logDatabaseError( logger, "get system limits", ex );
				}
				waitBeforeRetry();
			}			
		}

		// Built in every mode, but registered for SYSTEM_LIMIT_CHANGED messages only outside local
		// mode.
		cloudDbSettings = new CloudDbSettings(this);

		if (!localMode)
		{
			if ( persistenceDbSettings == null )
			{
				throw new ServletException( "Environment.xml is missing the PersistenceDB settings"  );			
			}

			// With a com.ellefen.jdbc. driver and a 30-second meter timeout, the url gains
			// ";loginTimeout=30;queryTimeout=30;enableCancelTimeout=true;defaultNetworkTimeout=30000".
			persistenceDbSettings.url += getTimeoutParams( persistenceDbSettings.driverClass );
			// The pool bounds come from the system limits, not from the minConnections and
			// maxConnections attributes of the PersistenceDB element.
			int minConn = dataStoreMap.get( SystemLimits.MIN_CONNECTIONS_KEY ).intValue();
			int maxConn = dataStoreMap.get( SystemLimits.MAX_CONNECTIONS_KEY ).intValue();			
			DbConnectionPoolConfig dbConnectionPoolConfig = new DbConnectionPoolConfig(this, "Persistence DB", persistenceDbSettings, 
					PersistenceQueryType.defaultType(),PersistenceWriteStatementKey.defaultKey());
			try
			{
				persistenceDbPool = new PersistenceDbPool( this, minConn, maxConn,  dbConnectionPoolConfig);
			}
			catch (ServiceException ex)
			{
				throw new ServletException(ex);
			}

			if (logger.isLoggable(Level.INFO))
			{
				logger.info("Initializing persistence DB");
				logger.info("MinConnections: " + minConn );
				logger.info("MaxConnections: " + maxConn );
				logger.info("JDBC Driver Class: " + persistenceDbSettings.driverClass);
				// maskUrl replaces the user and password values, so the logged URL carries no
				// credentials.
				String sanitizedUrl = maskUrl( persistenceDbSettings.url, persistenceDbSettings.driverClass );
				logger.info("JDBC Connection URL: " + sanitizedUrl);
			}
		}

		// the token of the persistence database (none in local mode)
		try
		{
			// Built in local mode too.
			persistenceDB = new DataSourceManager(this);
		}
		catch (ServiceException ex)
		{
			throw new ServletException(ex);
		}
	
		// Picks the queue implementation from the parsed MessageQueueManager settings before the
		// dispatcher is built and before any listener is registered.
		initMessageQueueManager();
	
		// Initialize Message Queue Dispatcher
		messageQueueDispatcher = new MessageQueueDispatcher(dasBroadcastTopic, this);
		// With enableLoggingListener set, the dispatcher gets a listener for every message type.
		if( enableLoggingListener )
		{
			messageQueueDispatcher.addListener(MessageType.ALL, new MessageLoggingListener() );
		}
		if (!localMode)
		{
			messageQueueDispatcher.addListener(MessageType.SYSTEM_LIMIT_CHANGED, cloudDbSettings);
		}
		// Initialize encryptors
		try
		{
			// Both queues have capacity 20 and exactly 20 encryptors go into each, so put never
			// has to wait for space.
			encryptorPool = new ArrayBlockingQueue<EncryptorDecryptor> (20);
			encryptorPoolOmitSalt = new ArrayBlockingQueue<EncryptorDecryptor> (20);
			Properties properties = this.getKeyManagerProperties();
			// The second pool is built from a copy with omitSalt=true, which leaves the key
			// manager properties themselves unchanged.
			Properties omitSaltProperties = new Properties();
			omitSaltProperties.putAll(properties);
			omitSaltProperties.put("omitSalt", "true");
			for(int i=0; i<20 ; i++) {
				try {
					encryptorPool.put(createEncryptor(properties));
					encryptorPoolOmitSalt.put(createEncryptor(omitSaltProperties));					
				} catch (InterruptedException e) {
					// Restores the interrupt flag before turning the interruption into a
					// ServiceException, which the outer catch rethrows as a ServletException.
					Thread.currentThread().interrupt();
					throw errorManager.createError(222206706, e);
				}
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Error setting up the environment encryptors", ex);
			throw new ServletException(ex);
		}
	
		// Runs after the encryptor pools exist. For the local type, localMode is already true at
		// this point.
		initDataSourceManager();
		
		if (!localMode)
		{
			// Only the file persistence manager is created this early, ahead of the URL update.
			// The later initPersistenceManager call covers the other types and local mode.
			if (persistenceManagerType == TYPE_ID_FILE) {
				initPersistenceManager();
			}
			// Override the Eloqua data store URL with the configured host
			if (eloquaHost != null)
			{
				// When parseDbSettings stored eloquaHost, this loop rewrites the URLTemplate of
				// the single DataStore row selected by the statement's name and id, pointing it at
				// that host. It opens a plain DriverManager connection on the account DB URL,
				// which already carries the timeout parameters, and retries without limit like the
				// pool setup.
				while( true ) {
					PreparedStatement ps = null;
					Connection connection = null;
					try
					{
						// Loads the account driver class by name before DriverManager is asked for
						// a connection.
						Class.forName(this.accountDbSettings.driverClass );
	
						connection = DriverManager.getConnection( this.accountDbSettings.url );
						// A connection whose class name starts with com.ddcloudop must be unlocked
						// first; otherwise the update fails and is retried.
						checkUnlocked( connection, "Unable to update configuration for Eloqua: Unable to unlock" );
						ps = connection.prepareStatement( "UPDATE DataStore SET URLTemplate = ? WHERE Name = ? AND id = ?" );						
						ps.setString( 1, "jdbc:datadirect:openaccess://" + eloquaHost + ";ServerDataSource=Eloqua" );
						ps.setString( 2, "Eloqua" );
						ps.setInt( 3, 6 );						
						ps.executeUpdate();
						ps.close();
						connection.close();
						break;
					}
					catch( Exception ex )
					{
						logDatabaseError( logger, "update configuration for Eloqua", ex );
					}
					finally
					{
						JdbcUtil.closeQuietly(ps);
						JdbcUtil.closeQuietly(connection);
					}
					waitBeforeRetry();
				}
			}
		}
	
		try
		{
			driverRegistry = new DriverRegistry( this );
		}
		catch (ServiceException ex)
		{
			throw new ServletException(ex);
		}

		try
		{
			// Local mode uses the fixed <home>/server/drivers directory; otherwise driversDir is
			// used. resolveHomeDirs defaults driversDir to that same path, so the two differ only
			// when the test constructor supplied a driversDir.
			classLoaderManager = new ClassLoaderManager( this.localMode ? this.getServerDriversDir() : this.getDriversDir() );
		}
		catch( MalformedURLException ex )
		{
			throw new ServletException( "Unable to create Class Loader for loading JDBC drivers: " + ErrorManager.describeThrowable(ex) );
		}
		
		if (!localMode)
		{
			// The blob store and the JDBC driver manager are sized from the system limits loaded
			// earlier, so they exist only outside local mode.
			blobStore = new BlobStore(dataStoreMap);
			jdbcDriverManager = new JdbcDriverManager(dataStoreMap);
			dsAuthManager = new DsAuthManager(this);
			// The auth manager receives WHITELIST_CHANGED messages from the dispatcher.
			messageQueueDispatcher.addListener(MessageType.WHITELIST_CHANGED, dsAuthManager);
		}
		
		systemConfigOptions = new SystemConfigOptionsManager(this);
		if (!localMode)
		{
			// Retried like the other database loads; only ServletException failures are caught and
			// retried here.
			while( true ) {
				try {
					systemConfigOptions.load( tlc );
					break;
				}
				catch( ServletException ex )
				{
					logDatabaseError( logger, "initialize system config options manager", ex );
				}
				waitBeforeRetry();
			}
			// the admin API's changes of an option
			messageQueueDispatcher.addListener(MessageType.SYSTEM_CONFIG_OPTION_CHANGED, systemConfigOptions);
		}
	
		try
		{
			keyManager = new KeyManager( errorManager );
		}
		catch (ServiceException ex)
		{
			logger.log(Level.SEVERE, "Error initializing token generator", ex);
			throw new ServletException(ex);
		}

		// Returns at once if the file manager was already made. Otherwise it builds the
		// distributed manager or fails for any other type; this is the call that handles local
		// mode.
		initPersistenceManager();
	
		persistenceCacheCleaner = new PersistenceCacheCleaner(this);
		logger.log(Level.INFO,"Persistence Cache Cleanup Thread has started");
	
		dataStoreProfileLoader = new DataStoreProfileLoader(this);
		logger.log(Level.INFO,"Dynamic Loading DataStore Profiles Thread has started");

		// Chooses the session store from sessionManagerType.
		initSessionManager();
	
		try
		{
			secureRandomWrapper = new SecureRandomWrapper(2000, this);
		}
		catch (ServiceException ex)
		{
			logger.log(Level.SEVERE, "Error initializing Token Cache", ex);
			throw new ServletException(ex);
		}

		principalCache = new PrincipalCache( this );
		tokenCache = new TokenCache(2000, this);
		// Each cache receives the messages that invalidate it. The plugin auth receives service
		// changes and cache clears, the token cache receives cache clears, and the principal cache
		// receives the five types in the loop below.
		pluginAuth = new PluginAuth( this );
		// other servers' changes of the authentication services, tokens and principals
		// kept here
		messageQueueDispatcher.addListener(MessageType.AUTHENTICATION_SERVICE_CHANGED, pluginAuth);
		messageQueueDispatcher.addListener(MessageType.CLEAR_AUTHENTICATION_CACHES, pluginAuth);
		messageQueueDispatcher.addListener(MessageType.CLEAR_AUTHENTICATION_CACHES, tokenCache);
		for (MessageType type : new MessageType[] { MessageType.CLEAR_AUTHENTICATION_CACHES, MessageType.USER_LOCKED_OUT,
				MessageType.ROLE_CHANGED, MessageType.TENANT_CHANGED, MessageType.TENANT_DELETED })
		{
			messageQueueDispatcher.addListener(type, principalCache);
		}
	
		// Initialize Meter Manager and auxiliary objects
		try
		{
			// Runs after localMode is final, since localMode decides whether the alternative cache
			// backend starts.
			initMeterManagers();
		}
		catch (ServiceException ex)
		{
			logger.log(Level.SEVERE, "Error initializing the Meter Managers", ex);
			throw new ServletException(ex);
		}
	
		// Passes the static profile flag that parsing set.
		searchMode = new SearchMode( this, dataStoreProfileUsesDB );
		logger.log( Level.INFO, "Profiles are Loaded" );

		if (!localMode)
		{			
			// Retried until the data stores are processed, except in test mode, where the first
			// failure aborts startup. Each attempt opens and closes its own connection through
			// try-with-resources.
			while (true) {
				try (	Connection connection = DriverManager.getConnection( this.accountDbSettings.url );	)
				{
					checkUnlocked( connection, "Unable to process data stores: Unable to unlock" );
					DataStoreProcessor dataStoreProcessor = new DataStoreProcessor( connection, this);
					dataStoreProcessor.process();				
					break;
				}
				catch( Exception ex ) 
				{
					logDatabaseError( logger, "update data stores", ex );
					if (testMode)
					{
						throw new ServletException( ex );
					}				
				}
				waitBeforeRetry();
			}
			// Started only outside local mode. shutdown interrupts it and waits up to two seconds.
			tokenMaintenanceThread = new TokenMaintenanceThread(this);
			tokenMaintenanceThread.thread.start();
			logger.log(Level.INFO,"Token Maintenance Thread has started");
		}
		
		// Created this late, so acquireWorkerThread hands a null sessionManager to any worker
		// built before this point.
		sessionManager = new SessionManager( this );
		sessionCacheManager = new SessionCacheManager( this );
		systemLimits = new SystemLimits(this);
	
		odataSettings.logSettings();

		if (!localMode)
		{
			try 
			{
				if( cloudServiceEnabled )
				{
					dataSourceDirect = new DataSourceDirect( cloudServiceUser, cloudServicePassword, cloudServiceUrl );
				}
				if( oemCloudServiceEnabled )
				{
					dataSourceDirect2 = new DataSourceDirect( oemCloudServiceUser, oemCloudServicePassword, oemCloudServiceUrl );
				}
			
				dataStoreDao = new DataStoreDao(this, errorManager);
				if (isDataStoreProfileUsesFile())
				{
					String dir = getDataStoresDir();
					// listFiles returns null when the path is not a readable directory; that case
					// is logged as -1 and aborts startup. A directory with no .xml files passes
					// with a count of 0.
					File[] datastores = new File( dir ).listFiles( new XmlFileFilter( "xml" ) );
					tlc.beginMessage( "DataSourceConfigAPI" );
					tlc.appendField( "dir", dir );
					tlc.appendField( "numDataStores", datastores == null ? -1 : datastores.length );
					tlc.logInfo();
					if (datastores == null)
					{
						throw new ServletException( "No data stores in " + dir );
					}	
				
				}
				tlc.beginMessage("preloadDataStores: HDP drivers");
				tlc.logInfo();
				// Both calls fill the same dataStoreConfigs map, the data stores directory first
				// and the third-party drivers directory second.
				DataSourceConfigAPI.preloadDataStores(tlc, dataStoreConfigs, getDataStoresDir());
				tlc.beginMessage("preloadDataStores: Third-party drivers");
				tlc.logInfo();
				DataSourceConfigAPI.preloadDataStores(tlc, dataStoreConfigs, getDriversDir());
			}
			catch (Exception ex)
			{
				// Any failure here, including a missing data stores directory, aborts startup.
				logger.log(Level.SEVERE, "Error initializing API requirements", ex);
				throw new ServletException(ex);
			}
		}
		
		if (!localMode)
		{
			// The timer task is registered for CONNECTOR_UPDATED messages, so a connector update
			// made on another server reaches this one.
			systemTimerTask = new SystemTimerTask( this );
			// a connector updated on another server leaves the cache
			messageQueueDispatcher.addListener(MessageType.CONNECTOR_UPDATED, systemTimerTask);
			logger.log(Level.INFO,"System Timer Thread has started");
		}
		if (monitorEnabled)
		{
			// Uses the MS interval from the Monitor element, which is 0 when none was given.
			monitorService = new MonitorService( monitorInterval, this );
			monitorService.thread.setName(MONITOR_THREAD_NAME);
			monitorService.thread.start();
			logger.log(Level.INFO,"Monitor Thread has started");
		}

		// True only outside local mode with both FlagNotificationServer and FlagOnPremise set.
		// On-premise messages then get their own "onpremise." files at INFO.
		if(this.isOnPremiseHybrid()){
			// Configure a separate logger for on premise messages
			this.onPremiseLogger = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");
			this.onPremiseLogger.setLevel(Level.INFO);
			onPremiseLogger.setUseParentHandlers(false);
			LogFileHandler onPremiseHandler = new LogFileHandler( this.loggingDir, "onpremise." , null );
			onPremiseLogger.addHandler(onPremiseHandler);

			// Initialize Socket Factory
			this.environmentOnPremise.initSocketFactory(this, messageQueueManager,onPremiseLogger );
		}

		// Only these three queue types run the dispatcher, on one named thread. With the TCP (v1)
		// or no-op manager, nothing submits the dispatcher here.
		if (messageQueueManagerType.equals(MQ_MANAGER_HYBRID)
				|| messageQueueManagerType.equals(MQ_MANAGER_LOCAL)
				|| messageQueueManagerType.equals(MQ_MANAGER_TCP2))
		{
			messageDispatcherExecutor = Executors.newSingleThreadExecutor(new UtilNamedThreadFactory(MESSAGE_DISPATCHER_POOL_PREFIX));
			messageDispatcherExecutor.submit(messageQueueDispatcher);
		}
		if (persistenceDbPool != null) {
			// The persistence pool starts only after every listener and manager above exists; it
			// is null in local mode.
			persistenceDbPool.start();
		}
		// After this call, the OData settings can interrupt the data source manager utility to
		// apply a shorter check interval.
		this.startDataStoreThread();
		if (!localMode) 
		{
			maintenanceThread = new ConnectionMaintenanceThread(this);
			maintenanceThread.start();
			logger.log(Level.INFO,"Connection Maintenance Thread has started");
		}
		// Combine the "dd.autorest.disablefeatures" flags with the data store byte buffers flag
		long autoRestDisableFlags = 0L;
		// Reads dd.autorest.disablefeatures; the line below writes dd.autorest.disable.features, a
		// different property name.
		String propertyFlagsString = System.getProperty( AUTOREST_DISABLE_PROPERTY );
		if( propertyFlagsString != null )
		{
			try
			{
				// Long.decode accepts decimal, hex with 0x or #, and octal with a leading 0:
				// "0x10" and "16" give 16, "010" gives 8. Text it rejects leaves the flags at 0.
				autoRestDisableFlags = Long.decode( propertyFlagsString );
			}
			catch( NumberFormatException ex )
			{
			}
		}
		
		// 0x100 is ORed in whatever the input, so "0x10" yields "272", and an absent or invalid
		// property yields "256".
		System.setProperty( "dd.autorest.disable.features", Long.toString(autoRestDisableFlags | 0x100L) );
		
		// The last step, so any earlier exception leaves the environment uninitialized.
		initialized = true;
	}


	/**
	 * Start a thread that will do DataSource manager maintenance tasks. 
	 */
	void startDataStoreThread()
	{
		// Each call builds and starts a new utility and replaces the field. initialize calls it
		// once, after the persistence pool starts.
		dataSourceManagerUtil = new DataSourceManagerUtil( this );
		dataSourceManagerUtil.start();
	}

	String getTimeoutParams(String driverClass)
	{
		int seconds;
		// A negative meter timeout adds nothing. meterSettings must already exist when this runs.
		if ( 0 <= (seconds = meterSettings.getTimeoutSeconds()) )
		{
			// Drivers under com.ellefen.jdbc. or com.ddcloudop.jdbc. take ';'-separated seconds
			// plus a network timeout in milliseconds; 30 seconds gives
			// ";loginTimeout=30;queryTimeout=30;enableCancelTimeout=true;defaultNetworkTimeout=30000".
			if ( driverClass.startsWith("com.ellefen.jdbc.") || driverClass.startsWith("com.ddcloudop.jdbc.") )
			{
				return ";loginTimeout=" + seconds + ";queryTimeout=" + seconds + ";enableCancelTimeout=true;defaultNetworkTimeout=" + ( seconds * 1000 );
			}
			// Only com.mysql.cj.jdbc.Driver gets '&'-separated timeouts in milliseconds, so 30
			// seconds gives "&connectTimeout=30000&socketTimeout=30000". com.mysql.jdbc.Driver and
			// any other class get "".
			if( driverClass.equals("com.mysql.cj.jdbc.Driver")   ) 
			{
				int milliSeconds = seconds * 1000;
				return "&connectTimeout=" + milliSeconds + "&socketTimeout=" + milliSeconds ;
			}
		}
		return "";
	}

	/**
	 * Get DAS's thread local context.
	 * @return DAS's thread local context
	 */
	public static ThreadLocalContext getThreadLocalContext()
	{
		// Returns the calling thread's context, creating it on first use.
		return threadLocalContext.get();
	}
	
	/**
	 * Clear DAS's thread local
	 */
	public static void clearThreadLocal()
	{
		// Affects only the calling thread: it removes that thread's context, clears its trace id
		// and calls OneLineFormatter.clear, so a pooled thread carries none of this from one
		// request into the next.
		threadLocalContext.remove();	
		TraceFilter.clearTraceId();
		OneLineFormatter.clear();
	}

	/**
	 * Initialize and return context.
	 * @param methodName Calling method
	 * @return Context instance
	 */
	public ThreadLocalContext systemContext( String methodName )
	{
		// The four context methods differ only in which placeholder session they attach; all of
		// them return the same per-thread object.
		return prepareContext(methodName, systemContext, null);
	}

	/**
	 * Initialize and return context.
	 * @param methodName Calling method
	 * @return Context instance
	 */
	public ThreadLocalContext backgroundContext( String methodName )
	{
		return prepareContext(methodName, backgroundContext, null);
	}

	/**
	 * Initialize and return context.
	 * @param methodName Calling method
	 * @return Context instance
	 */
	public ThreadLocalContext filterContext( String methodName )
	{
		return prepareContext(methodName, filterContext, null);
	}

	/**
	 * Initialize and return context.
	 * @param methodName Calling method
	 * @return Context instance
	 */
	public ThreadLocalContext getInitializedMessagingThreadLocalContext( String methodName )
	{
		return prepareContext(methodName, messagingContext, null);
	}

	/**
	 * Initialize a thread-specific context.
	 * @param methodName Calling method
	 * @param requestSession Request session
	 * @param traceID Request trace ID to set
	 * @return Context instance
	 */
	public ThreadLocalContext prepareContext(String methodName, RequestSession requestSession, String traceID)
	{
		// The thread keeps a single context object, so each call overwrites the runtime,
		// environment, start time and source method set by the previous call on that thread.
		ThreadLocalContext context = threadLocalContext.get();
		context.runtime = requestSession;
		context.environment = this;
		context.startTime = DateFormats.currentTimeMillis;
		if (traceID == null)
		{
			// Without an explicit trace id, the thread's current one is kept; with one, it is
			// installed in TraceFilter first.
			traceID = TraceFilter.getTraceId();
		}
		else
		{
			TraceFilter.setTraceId( traceID );
		}
		// systemContext("[initialize environment]") with trace id abc gives "[initialize
		// environment][trace=abc]".
		context.sourceMethod = methodName + "[trace=" + traceID + "]";
		return context;
	}

	/**
	 * Get pool from which ByteBuffers are taken.
	 * @return ByteBufferPool
	 */
	public UtilStreamBufferPool getByteBufferPool()
	{
		return byteBufferPool;
	}

	/**
	 * Get pool of reusable threads
	 * @return executor service
	 */
	public ExecutorService getExecutorService()
	{
		return executorService;
	}

	/**
	 * Get meter settings which have been read during configuration file parsing.
	 *
	 * @return MeterSettings instance.
	 */
	public MeterSettings getMeterSettings()
	{
		return meterSettings;
	}

	/**
	 * Get settings for connecting to the Cloud Database
	 *
	 * @return CloudDbSettings instance.
	 */
	public CloudDbSettings getCloudDbSettings()
	{
		return cloudDbSettings;
	}
	
	public Map<Integer, Long> getDataStoreMap() {
		return dataStoreMap;
	}

	public ErrorManager getErrorManager()
	{
		return errorManager;
	}
	
	public FileStore getFileStore()
	{
		return fileStore;
	}

	/**
	 * Get current cache backend.
	 * @return Cache manager
	 */
	public CacheBackend getCacheManager()
	{
		return cacheBackend;
	}

	public void setCacheBackend(CacheBackend cacheBackend){
		this.cacheBackend = cacheBackend;
	}

	/**
	 * Get alternative cache backend.
	 * @return Cache manager
	 */
	public CacheBackend getCacheManagerAlt()
	{
		return altCacheBackend;
	}

	/**
	 *
	 * @param cacheBackend
	 */
	public void setAltCacheBackend(CacheBackend cacheBackend){
		this.altCacheBackend = cacheBackend;
	}

	boolean isUseWorkerThread()
	{
		return useWorkerThread;
	}

	public boolean isUseUnbrandedDrivers()
	{
		return useUnbrandedDrivers;
	}
	
	public long getInstallTimestamp()
	{
		return installTimestamp;
	}

	public boolean hasInstallTimestamp()
	{
		// installTimestamp stays at Long.MAX_VALUE unless initialize read a numeric config/install
		// file.
		return installTimestamp != Long.MAX_VALUE;
	}

	public long getDaysRemaining()
	{
		long currentTime = System.currentTimeMillis();
		// Once the install time has passed, -1 is returned.
		if( currentTime > getInstallTimestamp() )
		{
			return -1;
		}
		
		// Integer division plus one: 1.5 days left (129600000 ms) gives 1 + 1 = 2, and 10 ms left
		// gives 1. Without an install file, the result is about 106.75 billion days.
		return ( getInstallTimestamp() - currentTime ) / 86400000 + 1;
	}
	
	public EncryptorDecryptor getEncryptorDecryptor()
	{
		return encryptorDecryptor;
	}

	public ContentStore getDataSourceManager()
	{
		return dataSourceManager;
	}

	public MessageQueueManager getMessageQueueManager()
	{
		return messageQueueManager;
	}

	/**
	 * @param messageQueueManager
	 */
	public void setMessageQueueManager(MessageQueueManager messageQueueManager)
	{
		this.messageQueueManager = messageQueueManager;
	}
	public void postMessage(Message message) throws ServiceException {
		// Posts to dasBroadcastTopic with a null third argument. messageQueueManager is set by
		// initialize or by setMessageQueueManager.
		messageQueueManager.postMessage(dasBroadcastTopic, message, null);
	}

	public MessageQueueDispatcher getMessageQueueDispatcher()
	{
		return messageQueueDispatcher;
	}


	/**
	* @return the sessionTimeout
	*/
	int getSessionTimeout()
	{
		return sessionTimeout;
	}

	/**
	* @return the serverSessionTimeout
	*/
	int getServerSessionTimeout()
	{
		return serverSessionTimeout;
	}

	/**
	* @return the serverSessionTimeoutThreadInterval
	*/
	int getServerSessionTimeoutInterval()
	{
		return serverSessionTimeoutInterval;
	}

	/**
	 * @return the sessionTimeoutThreadInterval
	 */
	int getSessionTimeoutInterval()
	{
		return sessionTimeoutInterval;
	}

	/**
	 * @return the sessionTimeoutThreadInterval in milliseconds
	 */
	int getSessionTimeoutIntervalMillis()
	{
		// 180 seconds gives 180000; the multiplication is done in int.
		return sessionTimeoutInterval * 1000;
	}

	/**
	 * @return the updateExpirationThreshold
	 */
	int getUpdateExpirationThreshold()
	{
		return updateExpirationThreshold;
	}

	
	/**
	 * @return the idleTimeoutMillis
	 */
	int getMeterIdleMillis()
	{
		// Seconds from the meter settings scaled to milliseconds, so 60 gives 60000.
		return meterSettings.getIdleSeconds() * 1000;
	}

	/**
	 * @return the checkIntervalMillis
	 */
	int getMeterCheckMillis()
	{
		return meterSettings.getCheckSeconds() * 1000;
	}

	public ODataSettings getODataSettings()
	{
		return odataSettings;
	}

	public String getTimeZone()
	{
		return timeZone;
	}

	private void initDataSourceManager() throws ServletException
	{
		// Type ids come from parseDataSourceManager: file = TYPE_ID_FILE, jdbcpool = TYPE_ID_JDBCPOOL, local
		// = TYPE_ID_LOCAL, generic = TYPE_ID_GENERIC. With no DataSourceManager element the type stays 0,
		// and startup fails in the default branch.
		switch ( dataSourceManagerType )
		{
			case TYPE_ID_FILE:
				dataSourceManager = createFileDataSourceManager();
				dataSourceManagerDelegate = new NonDbDelegate( this );
				break;
	
			case TYPE_ID_JDBCPOOL:
				dataSourceManager = createDbDataSourceManager();
				// Only the jdbcpool manager gets the database delegate; every other type uses
				// NonDbDelegate.
				dataSourceManagerDelegate = new DbDelegate( this );
				break;
	
			case TYPE_ID_LOCAL:
				// Sets localMode again; initialize has already set it for this type.
				localMode = true;
				dataSourceManager = createLocalDataSourceManager();
				dataSourceManagerDelegate = new NonDbDelegate( this );
				break;
	
			case TYPE_ID_GENERIC:
				dataSourceManager = createGenericDataSourceManager();
				dataSourceManagerDelegate = new NonDbDelegate( this );
				break;
	
			default:
				ServletException ex = new ServletException( "Error getting Data Source manager.  " + "Invalid manager type: " + dataSourceManagerType );
				if (logger.isLoggable(Level.SEVERE))
				{
					logger.logp( Level.SEVERE, logger.getName(), "Environment.getDataSourceManager", ex.getMessage()  );
				}
				throw ex;
			}
	}

	/**
	 * Initialize and return File Data Source Manager instance
	 * @return FileDataSourceManager instance
	 * @throws ServletException Error initializing Data Source Manager
	 */
	ContentStore createFileDataSourceManager() throws ServletException
	{
		// Reads the XML file named by dataSourceSettings.url, which parseDataSourceManager
		// resolved against the config directory: "dsm.xml" becomes <home>/config/dsm.xml.
		FileDataSourceManager env = new FileDataSourceManager( this );
		if (logger.isLoggable(Level.INFO))
		{
			logger.logp( Level.INFO, logger.getName(), "Environment.getDataSourceManager", "Using File Data Source Manager" );
			logger.logp( Level.INFO, logger.getName(), "Environment.getDataSourceManager", "Getting Data Source Manager info from "+ dataSourceSettings.url );
		}
		File file = new File( dataSourceSettings.url );
		try
		{
			final InputStream in = new FileInputStream( file );
			// Parse errors and I/O errors both become a ServletException.
			env.parse(in);
			in.close();
			return env;
		}
		catch (XMLStreamException |IOException ex)
		{
			throw new ServletException(ex);
		}
	}
	
	private String maskUrlParam(String url, String param, String driverClass) 
	{
		int start;
		int end;
		// Only the first occurrence of param is masked. A URL without it is returned unchanged.
		if( (start = url.indexOf( param )) < 0 )
		{
			return url;
		}

		int k = start + param.length() ;
		if(0 <= (end = url.indexOf(cachedParamSeparator(driverClass), k ) ))
		{
			return url.substring(0,k ) + "<specified>" + url.substring( end );
		}
		return url.substring(0,k ) + "<specified>";
	}

	public String maskUrl(String url, String driverClass) 
	{
		// The password is masked first, then the user, each up to the driver's separator.
		return maskUrlParam(maskUrlParam(url,"password=",driverClass),"user=", driverClass);
	}

	/**
	 * Initialize and return DB Data Source Manager instance
	 * @return DbDataSourceManager instance
	 * @throws ServletException Error initializing Data Source Manager
	 */
	private ContentStore createDbDataSourceManager() throws ServletException
	{
		// The URL that is used and logged includes the timeout parameters; dataSourceSettings.url
		// itself is left unchanged.
		String url = dataSourceSettings.url + getTimeoutParams( dataSourceSettings.driverClass );
		
		if (logger.isLoggable(Level.INFO))
		{
			logger.logp( Level.INFO, logger.getName(), DATA_SOURCE_MANAGER_DB_SOURCE, "Using User Database Data Source Manager" );
			
			logger.logp( Level.INFO, logger.getName(), DATA_SOURCE_MANAGER_DB_SOURCE, "useJdbcCloudDb=" + useJdbcCloudDb );
			logger.logp( Level.INFO, logger.getName(), DATA_SOURCE_MANAGER_DB_SOURCE, "defaultLogLevel=" + defaultLogLevel );
			// Only the masked URL reaches the log.
			String sanitizedUrl = maskUrl( url, dataSourceSettings.driverClass );
			logger.logp( Level.INFO, logger.getName(), DATA_SOURCE_MANAGER_DB_SOURCE, "URL=" + sanitizedUrl);
			logger.logp( Level.INFO, logger.getName(), DATA_SOURCE_MANAGER_DB_SOURCE, "Class Name=" + dataSourceSettings.driverClass );
			logger.logp( Level.INFO, logger.getName(), DATA_SOURCE_MANAGER_DB_SOURCE, "maxConnections=" + dataSourceSettings.maxConnections );
			logger.logp( Level.INFO, logger.getName(), DATA_SOURCE_MANAGER_DB_SOURCE, "minConnections=" + dataSourceSettings.minConnections );			
			logger.logp( Level.INFO, logger.getName(), DATA_SOURCE_MANAGER_DB_SOURCE, "cloudDbMaxBufferPoolSize=" + cloudDbMaxBufferPoolSize );
		}
		
		try {
			// LogLevelMapper receives the connection settings, the pool bounds from the
			// DataSourceManager element and the key manager properties, and serves as the
			// ContentStore for the jdbcpool type.
			return new LogLevelMapper(url,
					dataSourceSettings.driverClass, useJdbcCloudDb, errorManager,
					logger, defaultLogLevel, dataSourceSettings.minConnections, dataSourceSettings.maxConnections,
					cloudDbMaxBufferPoolSize, dataSourceProperties, this);
		}
		catch (ServiceException ex)
		{
			throw new ServletException(ex);
		}
	}

	private ContentStore createLocalDataSourceManager() throws ServletException
	{
		// Needs no connection settings; only the default log level read from the local
		// DataSourceManager element is passed on.
		LocalDataSourceManager manager = new LocalDataSourceManager(defaultLogLevel, this );
		if (logger.isLoggable(Level.INFO))
		{
			logger.logp( Level.INFO, logger.getName(), "Environment.getDataSourceManagerLocal", "Using Local Data Source Manager" );
			logger.logp( Level.INFO, logger.getName(), "Environment.getDataSourceManagerLocal", "defaultLogLevel=" + defaultLogLevel );
		}
		return manager;
	}

	/**
	 * Initialize an implementation of a data store manager whose class is named
	 * in the configuration.
	 * @return Data Source Manager
	 * @throws ServletException 
	 */
	private ContentStore createGenericDataSourceManager() throws ServletException
	{
		Constructor<?> ctor = null;
		if (logger.isLoggable(Level.INFO))
		{
			logger.logp( Level.INFO, logger.getName(), "Environment.getDataSourceManager", "Using Generic Data Source Manager" );
			logger.logp( Level.INFO, logger.getName(), "Environment.getDataSourceManager", "Implementation class name: " + dataSourceSettings.driverClass);
			logger.logp( Level.INFO, logger.getName(), "Environment.getDataSourceManager", "Additional arguments: " + dataSourceSettings.url);
		}

		try
		{
			// Loaded and initialized through this class's own class loader, not through the class
			// loader built for JDBC drivers.
			Class<?> dsmClass = loadDriverClass( dataSourceSettings.driverClass );
			// The class must have a public constructor taking (String, the runtime class of
			// errorManager, Logger, Level). The class name and its argument are read from
			// dataSourceSettings.
			ctor = dsmClass.getConstructor(new Class[] { String.class, errorManager.getClass(), Logger.class, java.util.logging.Level.class });
			// The arguments, in order, are the Args text (null without an Args child),
			// errorManager, the initialization logger and defaultLogLevel. Every reflective
			// failure, including an exception thrown by the constructor, becomes a
			// ServletException.
			return (ContentStore) ctor.newInstance(new Object[]{dataSourceSettings.url, errorManager, logger, defaultLogLevel });
		}
		catch ( InvocationTargetException | ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException ex)
		{
			throw new ServletException(ex);
		}
	}

	/**
	 * @return the pluginAuth
	 */
	public PluginAuth getPluginAuth()
	{
		return pluginAuth;
	}

	/**
	 * @return the keyManager
	 */
	public KeyManager getKeyManager()
	{
		return keyManager;
	}

	/**
	 * @return the sessionManager
	 */
	public SessionManager getSessionManager()
	{
		return sessionManager;
	}

	/**
	 * @return the persistenceManager
	 */
	public PersistenceManager getPersistenceManager()
	{
		return persistenceManager;
	}

	/**
	 * Create the persistence manager if it doesn't exist yet.
	 * @throws ServletException
	 */
	private void initPersistenceManager() throws ServletException
	{
		// The null check makes repeated calls no-ops, which initialize relies on when it calls
		// this method twice.
		if (persistenceManager == null)
		{
			if (persistenceManagerType == TYPE_ID_FILE)
			{
				persistenceManager = new FilePersistenceManager(this);
				if (logger.isLoggable(Level.INFO))
				{
					logger.info("Persistence Manager info: " + this.getCacheDir());
				}
			}
			else if( persistenceManagerType == TYPE_ID_DISTRIBUTED )
			{
				// The cache directory for the distributed type is <java.io.tmpdir>/ddcloud_cache,
				// as set by parseExecutionPersistence.
				persistenceManager = new DistributedPersistenceManager( this );
				if (logger.isLoggable(Level.INFO))
				{
					logger.info("Using distributed file based Execution Persistence manager");
					logger.info("Cache Directory: " + this.getCacheDir());
				}

			}
			else
			{
				// Only the file type (TYPE_ID_FILE) and the distributed type (TYPE_ID_DISTRIBUTED) are
				// accepted. Any other value, including 0 when no ExecutionPersistence element was
				// read, makes initialize fail here.
				throw new ServletException( "unknown persitence manager" );
			}
		}
	}

	/**
	 * @return the session store for persistent storage of request sessions
	 */
	public SessionStore getSessionStore()
	{
		return sessionStore;
	}

	private void initSessionManager()
	{
		// Built once. sessionManagerType from the Session element chooses jdbcpool or local; none,
		// or an absent element, gives the no-op store.
		if (sessionStore == null)
		{
			String sessionStoreType;
			if (sessionManagerType == TYPE_ID_JDBCPOOL)
			{
				sessionStoreType = "JDBCPool (database)";
				sessionStore = new JdbcPoolSessionStore(this);
			}
			else if( sessionManagerType == TYPE_ID_LOCAL )
			{
				sessionStoreType = "local (memory)";
				sessionStore = new LocalSessionStore(this);
			}
			else
			{
				sessionStoreType = "none (no-op)";
				sessionStore = new NoopSessionStore(this);
			}
			if (logger.isLoggable(Level.INFO))
			{
				logger.info("Persistent Session Manager Type: " + sessionStoreType);
			}
		}
	}

	public DataSourceManagerDelegate getDataSourceManagerDelegate()
	{
		return dataSourceManagerDelegate;
	}

	/*
	 * Overall Environment Settings
	 */
	private void parseEnvironmentXml(InputStream in) throws XMLStreamException, ServiceException, ServletException
	{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities are turned off, so the reader does not resolve them.
		factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
		// Decoded with the UTF-8 encoding passed here.
		XMLStreamReader reader = factory.createXMLStreamReader( in, "UTF-8" );
		int eventType = reader.next();
		while( XMLStreamReader.END_DOCUMENT != eventType )
		{
			switch( eventType )
			{
				case XMLStreamReader.START_ELEMENT:
					// Every top-level element must be named Environment. require throws
					// XMLStreamException otherwise, which initialize turns into a startup failure.
					reader.require( XMLStreamReader.START_ELEMENT, null, EV_ELEMENT );
					// parseEnvironment consumes the element up to its end tag, so this loop then
					// sees only what follows it.
					parseEnvironment( reader );
				break;
			}
			eventType = reader.next();
		}
		reader.close();
	}

	private void parseEnvironment(XMLStreamReader reader) throws XMLStreamException, ServiceException, ServletException
	{
		int eventType;
		// Both property sets are recreated for each Environment element, so key manager and
		// credentials settings never carry over from an earlier one.
		dataSourceProperties = new Properties();
		credentialsProperties = new Properties();
		eventType = reader.next();
		// Text, comment and whitespace events between children fall through the switch. Each child
		// parser must stop on its own END_ELEMENT so that this loop ends on the Environment end
		// tag.
		while( XMLStreamReader.END_ELEMENT != eventType )
		{
			switch( eventType )
			{
				case XMLStreamReader.START_ELEMENT:
				{
					String localName = reader.getLocalName();
					if (localName.equals(DATA_SOURCE_MANAGER_ELEMENT))
					{
						parseDataSourceManager( reader );
					}
					else if (localName.equals( MGMT_API_ELEMENT ))
					{
						parseMgmtApi( reader);
					}
					else if (localName.equals( CLOUD_SERVICE_API_ELEMENT ))
					{
						parseCloudServiceApi( reader, false );
					}
					else if (localName.equals( OEM_CLOUD_SERVICE_API_ELEMENT ))
					{
						parseCloudServiceApi( reader, true );
					}
					else if (localName.equals( PLUGINS_ELEMENT ))
					{
						parsePlugins( reader );
					}
					else if (localName.equals( METER_MANAGER_ELEMENT ))
					{
						parseMeterManager( reader );
					}
					else if (localName.equals( MONITOR_ELEMENT ))
					{
						parseMonitor( reader );
					}
					else if (localName.equals( EXECUTION_PERSISTENCE_ELEMENT ))
					{
						parseExecutionPersistence( reader );
					}
					else if (localName.equals( SESSION_ELEMENT ))
					{
						parseSession( reader );
					}
					else if (localName.equals( LIMITS_ELEMENT ))
					{
						// Limits are parsed into the meter settings, which initialize later
						// overlays with the system limits from the database.
						meterSettings.parseLimits( reader );
					}
					else if (localName.equals( MESSAGE_QUEUE_MANAGER_ELEMENT ))
					{
						parseMessageQueueManager( reader );
					}
					else if (localName.equals( ACCOUNT_DB_ELEMENT ))
					{
						parseAccountDb( reader );
					}
					else if (localName.equals( PERSISTENCE_DB_ELEMENT ))
					{
						parsePersistenceDb( reader );
					}
					else if (localName.equals( JSON_PARSER_ELEMENT ))
					{
						parseJsonParser( reader );
					}
					else if (localName.equals( USE_WORKER_THREAD_ELEMENT ))
					{
						// Boolean.parseBoolean gives true only for "true" in any case; anything
						// else, including "yes", gives false.
						useWorkerThread = Boolean.parseBoolean( readText( reader ) );
					}
					else if (localName.equals( SYSTEM_LOG_LEVEL_ELEMENT ))
					{
						// Level.parse accepts names such as FINE or numbers such as 500. An
						// unknown value throws IllegalArgumentException and aborts startup.
						systemLogLevel = Level.parse( readText( reader ) );
					}
					else if (localName.equals( FILTER_LOG_LEVEL_ELEMENT ))
					{
						filterLogLevel = Level.parse( readText( reader ) );
					}
					else if (localName.equals( CACHE_DIRECTORY_ELEMENT ))
					{
						// When non-empty, this text takes precedence in getCacheDir over the
						// ExecutionPersistence default.
						cacheDirectory = readText( reader );
					}
					else if (localName.equals( CLOUD_DB_LOG_LEVEL_ELEMENT ))
					{
						cloudDbLogLevel = Level.parse( readText( reader ) );
					}
					else if (localName.equals( USE_WORKER_THREAD_ELEMENT ))
					{
						useWorkerThread = Boolean.parseBoolean( readText( reader ) );
					}
					else if(localName.equals( DATA_STORE_PROFILE_USES_DB_ATTRIBUTE ))
					{
						// Sets a static flag shared by every Environment in the process.
						dataStoreProfileUsesDB = Boolean.parseBoolean( readText( reader ) );
					}
					else if(localName.equals( DATA_STORE_PROFILE_USES_FILE_ATTRIBUTE ))
					{
						dataStoreProfileUsesFile = Boolean.parseBoolean( readText( reader ) );
					}
					else if (localName.equals( ODATA_ELEMENT ))
					{
						// The OData element may contain only known children; an unknown one
						// throws.
						odataSettings.parse( reader );
					}
					else if (localName.equals( EnvironmentOnPremise.getElementName() ))
					{
						// Accepted only when FlagNotificationServer is already set, so
						// NotificationServerAvailable must come earlier in the file. initialize
						// assigns localMode only after parsing, so it is normally still false
						// here.
						if( localMode || !hasFlag(FlagNotificationServer) ){
							// Skip Till End tag for On Premise Element
							while(eventType != XMLStreamReader.END_ELEMENT){
								// Advances to the next END_ELEMENT event and leaves the reader
								// there, so the outer loop moves on from it.
								eventType = reader.next();
							}
						}else{
							environmentOnPremise = new EnvironmentOnPremise();
							environmentOnPremise.parseAttributes(this,reader);
							// isOnPremiseHybrid checks FlagOnPremise, together with
							// FlagNotificationServer and local mode.
							mode |= FlagOnPremise ;
							// onPremiseEnabled takes the SSL setting of the on-premise element and
							// is later passed to the TCP v2 queue manager.
							onPremiseEnabled = environmentOnPremise.isUsingSsl();
						}
					}
					else if (localName.equals( MODE_ELEMENT ))
					{
						// Clear the mode flags, other flags are kept
						mode &= ~(ModeFlagD2c | ModeFlagDefault | ModeFlagForge);
						// The three mode bits were just cleared, so exactly one is set below.
						// "FORGE" leaves bit 8 set and cloudMode true; an empty Mode element
						// leaves bit 4 set and cloudMode false.
						String sMode = readText( reader );
						if( sMode == null || 0 == sMode.length() || sMode.equalsIgnoreCase(HYBRID_MODE) )
						{
							mode |= ModeFlagDefault;
							cloudMode = false;
						}
						else if( sMode.equalsIgnoreCase(D2C_MODE) )
						{
							mode |= ModeFlagD2c;
							cloudMode = true;
						}
						else if( sMode.equalsIgnoreCase(FORGE_MODE) )
						{
							mode |= ModeFlagForge;
							cloudMode = true;
						}
						else
						{
							// Any other text aborts startup, and the mode bits stay cleared when
							// that happens.
							throw invalidValue( localName, sMode );
						}
					}
					else if (localName.equals( USE_UNBRANDED_DRIVERS_ELEMENT ))
					{
						useUnbrandedDrivers = Boolean.parseBoolean( readText( reader ) );
					}
					else if (localName.equals( NOTIFICATION_SERVER_AVAILABLE_ELEMENT ))
					{
						boolean flagSet = Boolean.parseBoolean( readText( reader ) );
						// A false value clears the flag, so the last NotificationServerAvailable
						// element wins; the on-premise element, however, sees only the value in
						// force when it is reached.
						if( flagSet ){ mode |= FlagNotificationServer ; }
						else{ mode &= ~FlagNotificationServer ; }
					}
					else if( localName.equalsIgnoreCase( OUT_OF_MEMORY_TEST_ELEMENT ) )
					{
						// Test hook that deliberately exhausts memory
						forceOutOfMemory();
					}
					else if (localName.equals( LOG_CLEANUP_DIRECTORIES_ELEMENT ))
					{
						// Stored as the raw text of the element.
						this.logCleanupDirectories = readText( reader );
					}
					else if (localName.equals( REQUIRED_LOG_FILES_ELEMENT ))
					{
						this.requiredLogFiles = readText( reader );
					}
					// the OAuth server's client id and secret (OAuthSettings)
					else if (localName.equals( "OAuth" ))
					{
						// A missing attribute leaves null, and the element's content is skipped.
						oauthSettings.clientId = reader.getAttributeValue( null, "clientId" );
						oauthSettings.clientSecret = reader.getAttributeValue( null, "clientSecret" );
						skipElement( reader );
					}
					// the analytics property and collect URL of the internal API (EnvironmentSettings)
					else if (localName.equals( "GoogleAnalytics" ))
					{
						// The id, secret and url attributes go into the shared
						// EnvironmentSettings; the content is skipped.
						settings.googleAnalyticsId = reader.getAttributeValue( null, "id" );
						settings.googleAnalyticsSecret = reader.getAttributeValue( null, "secret" );
						settings.googleAnalyticsUrl = reader.getAttributeValue( null, "url" );
						skipElement( reader );
					}
					else
					{
						// Any element not handled above aborts startup.
						throw unknownElement( localName );
					}
				}
				break;
			}
			eventType = reader.next();
		}
		// meterSettings.logSettings and the lines below run only when INFO is loggable.
		if (logger.isLoggable(Level.INFO))
		{
			meterSettings.logSettings();
			logger.info("UseWorkerThread: " + useWorkerThread);
			logger.info("SystemLogLevel: " + systemLogLevel);
			logger.info("CloudDbLogLevel: " + cloudDbLogLevel);
		}
	}

	/**
	 * Public and static. parseDbSettings sets it whenever a DB settings element (AccountDB,
	 * PersistenceDB, MGMTAPI, a jdbcpool ExecutionPersistence or a jdbcpool DataSourceManager) has
	 * the matching child, so the last one parsed wins; initialize reads it once.
	 */
	public static String eloquaHost = null;

	private static final int ODATA_DEFAULT_SERVER_SESSION_TIMEOUT = 300;
	private static final int ODATA_DEFAULT_SESSION_TIMEOUT = 600;

	private static final String MAX_ENTITIES_PAGE_SIZE_ELEMENT = "MaxEntitiesPageSize";
	private static final String MIN_ENTITIES_PAGE_SIZE_ELEMENT = "MinEntitiesPageSize";
	private static final String DEFAULT_ENTITIES_PAGE_SIZE_ELEMENT = "DefaultEntitiesPageSize";
	private static final String MAX_ENTITIES_WAIT_SECONDS_ELEMENT = "MaxEntitiesWaitSeconds";
	private static final String MAX_ENTITIES_QUEUE_SIZE_ELEMENT = "MaxEntitiesQueueSize";
	private static final String ENTITIES_CONTINUE_SLEEP_MILLIS_ELEMENT = "EntitiesContinueSleepMillis";
	private static final String MAX_ENTITIES_OFFER_WAIT_SECONDS_ELEMENT = "MaxEntitiesOfferWaitSeconds";
	private static final String MAX_ENTITIES_POLL_WAIT_SECONDS_ELEMENT = "MaxEntitiesPollWaitSeconds";
	private static final String ENABLE_TEST_DELAYS_ELEMENT = "EnableTestDelays";
	private static final String MAX_GET_PAGE_RETRIES_ELEMENT = "MaxGetPageRetries";
	private static final String CLIENT_PAGING_TOP_THRESHOLD_ELEMENT = "ClientPagingTopThreshold";
	private static final String CACHE_PROGRESS_ID_ELEMENT = "CacheProgressId";
	private static final String VALID_FOR_MILLIS_ELEMENT = "ValidForMillis";
	private static final String VALIDATE_AFTER_MILLIS_ELEMENT = "ValidateAfterMillis";
	private static final String UPDATE_EXPIRATION_THRESHOLD_ELEMENT = "UpdateExpirationThreshold";
	private static final String MAX_SEMAPHORE_IDLE_TIMEOUT_MILLIS_ELEMENT = "MaxSemaphoreIdleTimeoutMillis";
	private static final String MAX_SEMAPHORE_CHECK_INTERVAL_MILLIS_ELEMENT = "MaxSemaphoreCheckIntervalMillis";	
	// the OData requests of a user that run on one data source at once (ConnectionSlot)
	private static final String MAX_SEMAPHORE_PERMITS_ELEMENT = "MaxSemaphorePermits";
	private static final int DEFAULT_MAX_SEMAPHORE_PERMITS = 10;

	private static final int DEFAULT_MAX_ENTITIES_PAGE_SIZE = 10000;
	private static final int DEFAULT_MIN_ENTITIES_PAGE_SIZE = 200;
	private static final int DEFAULT_ENTITIES_PAGE_SIZE = 2000;
	private static final int DEFAULT_MAX_ENTITIES_WAIT_SECONDS = 285;
	private static final int DEFAULT_MAX_ENTITIES_QUEUE_SIZE = 3000;
	private static final int DEFAULT_ENTITIES_CONTINUE_SLEEP_MILLIS = 2000;
	private static final int DEFAULT_MAX_ENTITIES_OFFER_WAIT_SECONDS = 30;
	private static final int DEFAULT_MAX_ENTITIES_POLL_WAIT_SECONDS = 300;
	private static final boolean DEFAULT_ENABLE_TEST_DELAYS = false;
	private static final int DEFAULT_MAX_GET_PAGE_RETRIES = 20;
	private static final int DEFAULT_CLIENT_PAGING_TOP_THRESHOLD = 1;
	private static final boolean DEFAULT_CACHE_PROGRESS_ID = true;
	private static final int DEFAULT_VALID_FOR_MILLIS = 300000; // 5 minutes
	/**
	 * 270000 ms is 4.5 minutes, 30 seconds short of the 5-minute validity default.
	 */
	private static final int DEFAULT_VALIDATE_AFTER_MILLIS = 270000;
	private static final int DEFAULT_ODATA_UPDATE_EXPIRATION_THRESHOLD = 300;
	private static final int DEFAULT_MAX_SEMAPHORE_IDLE_TIMEOUT_MILLIS = 1800000; // 30 minutes
	/**
	 * setMaxSemaphoreIdleTimeoutMillis derives the check interval as the smaller of idle / 5 and
	 * 300000, so the default idle timeout of 1800000 gives 360000, which is capped to this same
	 * 300000.
	 */
	private static final int DEFAULT_MAX_SEMAPHORE_CHECK_INTERVAL_MILLIS = 300000; // 5 minutes

	/**
	 * Installer Specific Properties .
	 */
	private static final String UPDATE_PROPERTIES_FILE = "update.properties";

	/**
	 * The system property that getInstallDir checks first.
	 */
	private static final String INSTALL_DIR_PROPERTY = "ELLEFEN.installDir";

	// Installation Configured Properties
	public String installDir;
	/**
	 * Set by loadUpdateProperties to a Properties object, empty when the file is absent;
	 * resolveName and loadInstallerProperties read it.
	 */
	public Properties updateProperties;

	/**
	 * Built by initLogging from the keystore directory; it supplies the log directory and the
	 * per-logger levels.
	 */
	public LoggingConfig loggingConfig;
	/**
	 * The host part of getInternalHostKey; MUSTANG_SERVER from update.properties replaces it.
	 */
	public String internalHostName;

	private InetAddress inetAddress;
	private String externalHostName;

	private void parseDbSettings(XMLStreamReader reader, DbSettings settings) throws XMLStreamException, ServiceException
	{		
		// The attributes are read before reader.next() because they belong to the current start
		// element. The defaults are 0 minimum connections, 5 maximum and a retry limit of 3.
		settings.owner = this;
		// driverClass and url are cleared first, so the checks after the loop can tell whether
		// this element supplied them.
		settings.driverClass = null;
		settings.url = null;
		settings.minConnections = readInt( reader, MIN_CONNECTIONS_ATTRIBUTE, 0 );
		settings.maxConnections = readInt( reader, MAX_CONNECTIONS_ATTRIBUTE, 5 );
		settings.retryLimit = readInt( reader, RETRY_LIMIT_ATTRIBUTE, 3 );
		int eventType = reader.next();
		while( XMLStreamReader.END_ELEMENT != eventType )
		{
			if( XMLStreamReader.START_ELEMENT == eventType )
			{
				String localName = reader.getLocalName();
				if (localName.equals( "URL" ))
				{
					// DriverClass must come before URL. If it has not been seen yet, require fails
					// because the current element is URL, and the parse aborts.
					if( settings.driverClass == null ) { reader.require( XMLStreamReader.START_ELEMENT, null, "DriverClass" ); }
					// The driver decides the separator, '&' for the com.mysql classes and ';'
					// otherwise. The user, password and advancedOptions values are decrypted in
					// place.
					settings.url = decryptUrlCredentials( readText( reader ), cachedParamSeparator( settings.driverClass ) );
				}
				else if (localName.equals( "DriverClass" ))
				{
					settings.driverClass = readText( reader );
				}
				else if (localName.equals( "Eloqua" ))
				{
					eloquaHost = readText(reader);
				}
				else
				{
					// Any other child fails the same way, so only DriverClass, URL and the host
					// child are allowed.
					reader.require( XMLStreamReader.START_ELEMENT, null, "DriverClass" );
				}
			}
			eventType = reader.next();
		}
		// The reader is on END_ELEMENT here, so require(START_ELEMENT, ...) always throws. This is
		// how a missing DriverClass or URL becomes a parse error.
		if( settings.driverClass == null ) { reader.require( XMLStreamReader.START_ELEMENT, null, "DriverClass" ); }
		if( settings.url == null ) { reader.require( XMLStreamReader.START_ELEMENT, null, "URL" ); }
	}

	private void parseMgmtApi(XMLStreamReader reader) throws XMLStreamException, ServiceException
	{
		// Fills mgmtApiSettings in place, with the same DB settings rules.
		parseDbSettings(reader, mgmtApiSettings);
	}

	private void parseCloudServiceApi(XMLStreamReader reader, boolean isOEM) throws XMLStreamException, ServiceException
	{
		int eventType;
		// Only the user and password of the chosen variant are reset. enabled defaults to false
		// when the attribute is absent.
		if( isOEM )
		{
			oemCloudServiceUser = null;
			oemCloudServicePassword = null;
			oemCloudServiceEnabled = readBoolean( reader, ENABLED_ATTRIBUTE, false );
		}
		else
		{
			cloudServiceUser = null;
			cloudServicePassword = null;
			cloudServiceEnabled = readBoolean( reader, ENABLED_ATTRIBUTE, false );
		}
		eventType = reader.next();
		while( XMLStreamReader.END_ELEMENT != eventType )
		{
			if( XMLStreamReader.START_ELEMENT == eventType )
			{
				String localName = reader.getLocalName();
				if (localName.equals( "URL" ))
				{
					// The URL is stored as written; it is not decrypted.
					String url = readText( reader );
					if( isOEM )
					{
						oemCloudServiceUrl = url;
					}
					else
					{
						cloudServiceUrl = url;
					}
				}
				else if (localName.equals( "User" ))
				{
					// The User and Password text is decrypted, which needs the CredentialsManager
					// to have been parsed already; an empty value stays empty.
					String enc = decryptValue( readText( reader ) );
					if( isOEM )
					{
						oemCloudServiceUser = enc;
					}
					else
					{
						cloudServiceUser = enc;
					}
				}
				else if (localName.equals( "Password" ))
				{
					String enc = decryptValue( readText( reader ) );
					if( isOEM )
					{
						oemCloudServicePassword = enc;
					}
					else
					{
						cloudServicePassword = enc;
					}
				}
				else
				{
					// Any other child aborts the parse, as in parseDbSettings.
					reader.require( XMLStreamReader.START_ELEMENT, null, "URL" );
				}
			}
			eventType = reader.next();
		}
		if( isOEM )
		{
			// The reader is on END_ELEMENT here, so each null value makes require throw and fails
			// the parse, whether or not the element is enabled.
			if( oemCloudServiceUrl == null  ) { reader.require( XMLStreamReader.START_ELEMENT, null, "URL" ); }
			if( oemCloudServiceUser == null ) { reader.require( XMLStreamReader.START_ELEMENT, null, "User" ); }
			if( oemCloudServicePassword == null ) { reader.require( XMLStreamReader.START_ELEMENT, null, "Password" ); }
		}
		else
		{
			if( cloudServiceUrl == null  ) { reader.require( XMLStreamReader.START_ELEMENT, null, "URL" ); }
			if( cloudServiceUser == null ) { reader.require( XMLStreamReader.START_ELEMENT, null, "User" ); }
			if( cloudServicePassword == null ) { reader.require( XMLStreamReader.START_ELEMENT, null, "Password" ); }
		}
	}

	private void parseDataSourceManager(XMLStreamReader reader) throws XMLStreamException, ServiceException
	{
		// The type attribute selects the branch; an unsupported value throws invalidAttribute.
		String type = reader.getAttributeValue( null, TYPE_ATTRIBUTE );
		if (type.equals(TYPE_FILE))
		{
			dataSourceManagerType = TYPE_ID_FILE;
			// The text is a path. A relative one is resolved under the config directory, so
			// "dsm.xml" becomes <home>/config/dsm.xml.
			dataSourceSettings.url = readText( reader );
			dataSourceSettings.url = resolvePath( dataSourceSettings.url );
		}
		else if (type.equals(TYPE_JDBCPOOL))
		{
			dataSourceManagerType = TYPE_ID_JDBCPOOL;
			// These attributes are read before parseDbSettings moves the reader past the start
			// element. useJdbcCloudDb is reset to false when its attribute is absent, while
			// defaultLogLevel and cloudDbMaxBufferPoolSize keep their previous values.
			String useJdbcCloudDbAttribute = reader.getAttributeValue( null, USE_JDBC_CLOUD_DB_ATTRIBUTE );
			if (useJdbcCloudDbAttribute != null)
			{
				useJdbcCloudDb = Boolean.parseBoolean( useJdbcCloudDbAttribute );
			} else {
				useJdbcCloudDb = false;
			}

			String defaultLogLevelAttribute = reader.getAttributeValue( null, DEFAULT_LOG_LEVEL_ATTRIBUTE );
			if (defaultLogLevelAttribute != null)
			{
				defaultLogLevel =  java.util.logging.Level.parse(defaultLogLevelAttribute);
			}

			String cloudDbAttribute = reader.getAttributeValue( null, CLOUD_DB_MAX_BUFFER_POOL_SIZE_ATTRIBUTE );
			if (cloudDbAttribute != null)
			{
				cloudDbMaxBufferPoolSize = Integer.parseInt(cloudDbAttribute);
			}

			parseDbSettings(reader, dataSourceSettings );
		}
		else if (type.equals(TYPE_LOCAL))
		{
			dataSourceManagerType = TYPE_ID_LOCAL;
			String defaultLogLevelAttribute = reader.getAttributeValue( null, DEFAULT_LOG_LEVEL_ATTRIBUTE );
			if (defaultLogLevelAttribute != null)
			{
				defaultLogLevel =  java.util.logging.Level.parse(defaultLogLevelAttribute);
			}
			// Consumes the element's text, so the reader ends on its END_ELEMENT.
			readText( reader );
		}
		else if (type.equals(TYPE_GENERIC))
		{
			dataSourceManagerType = TYPE_ID_GENERIC;
			int eventType = reader.next();
			while( eventType != XMLStreamReader.END_ELEMENT )
			{
				if( eventType == XMLStreamReader.START_ELEMENT )
				{
					String localName = reader.getLocalName();
					// Only Class and Args children are used; other child names are passed over.
					if ( localName.equals( "Class" ) )
					{
						dataSourceSettings.driverClass = readText( reader );
						if( dataSourceSettings.driverClass != null )
						{
							// The class name is trimmed because it is later loaded by name.
							dataSourceSettings.driverClass = dataSourceSettings.driverClass.trim();
						}
					}
					else
					{
						if( localName.equals( "Args" ) )
						{
							// The Args text goes into url and becomes the first constructor
							// argument of the generic manager.
							dataSourceSettings.url = readText( reader );
						}
					}
				}
				eventType = reader.next();
			}
		}
		else
		{
			throw invalidAttribute( TYPE_ATTRIBUTE, type );
		}
	}

	private void parsePlugins(XMLStreamReader reader) throws ServiceException, XMLStreamException, ServletException
	{
		int eventType;
		// A fresh list for each Plugins element; types are appended in document order.
		authTypes = new ArrayList<String>();
		eventType = reader.next();
		while (XMLStreamReader.END_ELEMENT != eventType)
		{
			if (XMLStreamReader.START_ELEMENT == eventType)
			{
				String localName = reader.getLocalName();
				if (localName.equals( "auth" ))
				{
					String type = reader.getAttributeValue( null, "type" );
					// Only these two auth types keep their attributes; any other type is recorded
					// only in authTypes.
					if (type.equals( "progressId" ) || type.equals( "perUser" ))
					{
						authProperties = new Properties();
						for (int i = 0; i < reader.getAttributeCount(); i++)
						{
							// Every attribute is copied, type included.
							authProperties.put( reader.getAttributeName( i ).getLocalPart(), reader.getAttributeValue( i ) );
						}
					}
					authTypes.add( type );
				}
				else if (localName.equals( KEY_MANAGER_ELEMENT ))
				{
					// KeyManager, HMacKeyManager and CredentialsManager each have their own
					// parser; any other child is skipped whole by the check below.
					parseKeyManager( reader );
				}
				else if (localName.equals( HMAC_KEY_MANAGER_ELEMENT ))
				{
					parseHMacKeyManager( reader );
				} 
				else if (localName.equals( CREDENTIALS_MANAGER_ELEMENT ))
				{
					parseCredentialsManager( reader );
				} 
				// The KeyManager parsers end on their END_ELEMENT; other children are skipped to theirs.
				if (XMLStreamReader.START_ELEMENT == reader.getEventType()) { skipElement( reader ); }
			}
			eventType = reader.next();
		}
	}

	private static Class<?> loadDriverClass( String className ) throws ClassNotFoundException
	{
		// Resolves the class through this class's own loader and initializes it.
		return Class.forName( className, true, Environment.class.getClassLoader() );
	}

	private void parseSession(XMLStreamReader reader) throws XMLStreamException
	{
		int eventType;
		eventType = reader.next();
		while( XMLStreamReader.END_ELEMENT != eventType )
		{
			if (XMLStreamReader.START_ELEMENT == eventType)
			{
				String localName = reader.getLocalName();
				if (localName.equals( PERSISTENCE_ELEMENT ))
				{
					// Persistence requires a type attribute of jdbcpool, local or none. jdbcpool
					// content is skipped; the other two consume their text.
					String type = reader.getAttributeValue( null, TYPE_ATTRIBUTE );
					if (type.equals( TYPE_JDBCPOOL ))
					{
						sessionManagerType = TYPE_ID_JDBCPOOL;
						skipElement( reader );
					}
					else if( type.equals( TYPE_LOCAL ) )
					{
						sessionManagerType = TYPE_ID_LOCAL;
						readText( reader );
					}
					else if (type.equals( TYPE_NONE ))
					{
						sessionManagerType = TYPE_ID_NONE;
						readText( reader );
					}
					else
					{
						throw invalidAttribute( TYPE_ATTRIBUTE, type );
					}
				}
				else if (localName.equals( SERVER_SESSION_TIMEOUT_ELEMENT ))
				{
					String timeout = readText( reader );
					try
					{
						// A non-numeric value keeps the default and logs a SEVERE message; the
						// same holds for the four settings below.
						serverSessionTimeout = Integer.parseInt( timeout );
					}
					catch (NumberFormatException ex)
					{
						logger.severe( "Unable to parse server timeout.  Using default." );
					}
				}
				else if (localName.equals( SERVER_SESSION_TIMEOUT_INTERVAL_ELEMENT ))
				{
					String interval = readText( reader );
					try
					{
						serverSessionTimeoutInterval = Integer.parseInt( interval );
					}
					catch (NumberFormatException ex)
					{
						logger.severe( "Unable to parse server thread interval.  Using default." );
					}
				}
				else if (localName.equals( SESSION_TIMEOUT_ELEMENT ))
				{
					String timeout = readText( reader );
					try
					{
						sessionTimeout = Integer.parseInt( timeout );
					}
					catch (NumberFormatException ex)
					{
						logger.severe( "Unable to parse service timeout.  Using default." );
					}
				}
				else if (localName.equals( SESSION_TIMEOUT_INTERVAL_ELEMENT ))
				{
					String interval = readText( reader );
					try
					{
						sessionTimeoutInterval = Integer.parseInt( interval );
					}
					catch (NumberFormatException ex)
					{
						logger.severe( "Unable to parse service thread interval.  Using default." );
					}
				}
				else if (localName.equals( UPDATE_EXPIRATION_THRESHOLD_ELEMENT ))
				{
					String interval = readText( reader );
					try
					{
						updateExpirationThreshold = Integer.parseInt( interval );
					}
					catch (NumberFormatException ex)
					{
						logger.severe( "Unable to parse service thread interval.  Using default." );
					}
				}
				else
				{
					// Any other child of Session aborts startup.
					throw unknownElement( localName );
				}
			}
			eventType = reader.next();
		}
	}

	private void parseMeterManager(XMLStreamReader reader) throws XMLStreamException
	{
		// For file, the text is the cache path; for jdbcpool, PoolCacheBackend reads its own
		// settings from the reader; none gives a no-op backend. Without a MeterManager element,
		// initMeterManagers falls back to FileCacheBackend(null).
		String type = reader.getAttributeValue( null, TYPE_ATTRIBUTE );
		if (type.equals( TYPE_FILE ))
		{
			String path = readText( reader );
			cacheBackend = new FileCacheBackend( path );
		}
		else if (type.equals( TYPE_JDBCPOOL ))
		{
			cacheBackend = new PoolCacheBackend( reader, this );
		}
		else if (type.equals( TYPE_NONE ))
		{
			cacheBackend = new NoopCacheBackend();
			readText( reader );
		}
		else
		{
			throw invalidAttribute( TYPE_ATTRIBUTE, type );
		}
	}

	private void parseMonitor(XMLStreamReader reader) throws XMLStreamException
	{
		String enabled = reader.getAttributeValue( null, ENABLED_ATTRIBUTE );
		// Boolean.parseBoolean treats a missing attribute (null) as false, so a Monitor element
		// without enabled="true" leaves monitoring off.
		monitorEnabled = Boolean.parseBoolean( enabled );
		int eventType = reader.next();
		while( XMLStreamReader.END_ELEMENT != eventType )
		{
			if( eventType == XMLStreamReader.START_ELEMENT )
			{
				String localName = reader.getLocalName();
				if (localName.equals( "MS" ))
				{
					// Only MS is read. A non-numeric value throws NumberFormatException, which
					// initialize reports as a read error.
					monitorInterval = Integer.parseInt( readText( reader ) );
				}
			}
			eventType = reader.next();
		}
	}

	private void parseExecutionPersistence(XMLStreamReader reader) throws XMLStreamException, ServiceException
	{
		String type = reader.getAttributeValue( null, TYPE_ATTRIBUTE );
		if (type.equals( TYPE_FILE ))
		{
			// Empty text falls back to ddcloud_cache. With java.io.tmpdir at /tmp and the text
			// "c1", the default cache directory is /tmp/c1.
			persistenceManagerType = TYPE_ID_FILE;
			String tempDirectory = java.lang.System.getProperty("java.io.tmpdir");
			String cacheName = readText( reader );
			if (cacheName.length() == 0)
			{
				cacheName = "ddcloud_cache";
			}
			cacheDirDefault = tempDirectory + File.separatorChar + cacheName; 
		}
		else if (type.equals(TYPE_JDBCPOOL))
		{
			// Stores the DB settings in executionPersistenceSettings.
			persistenceManagerType = TYPE_ID_JDBCPOOL;
			parseDbSettings( reader, executionPersistenceSettings );
		} 
		else if( type.equals( TYPE_DISTRIBUTED ) )
		{
			persistenceManagerType = TYPE_ID_DISTRIBUTED;
			// The distributed type always uses <java.io.tmpdir>/ddcloud_cache and skips the
			// element's content.
			cacheDirDefault = java.lang.System.getProperty("java.io.tmpdir") + File.separatorChar + "ddcloud_cache";
			skipElement( reader );
		}
		else
		{
			throw invalidAttribute( TYPE_ATTRIBUTE, type );
		}
	}

	private void parseProperties(XMLStreamReader reader, Properties properties) throws XMLStreamException
	{
		// Attributes become properties, and the content is skipped up to the first END_ELEMENT, so
		// nested children carry no settings.
		int attributeCount = reader.getAttributeCount();
		for( int i = 0 ; i < attributeCount ; i++)
		{
			properties.setProperty( reader.getAttributeName( i ).getLocalPart(), reader.getAttributeValue( i ) );
		}
		int eventType = reader.next();
		while( XMLStreamReader.END_ELEMENT != eventType )
		{
			eventType = reader.next();
		}
	}

	public EncryptorDecryptor createEncryptor(Properties properties) throws ServiceException  {
		// Passes the current encryptorDecryptor to the factory. During parseCredentialsManager
		// that is the value from an earlier CredentialsManager, or null.
		return EncryptorFactory.create(properties, encryptorDecryptor);
	}

	private void parseCredentialsManager(XMLStreamReader reader) throws ServiceException, XMLStreamException, ServletException
	{
		parseProperties( reader, credentialsProperties );
		if( credentialsProperties.getProperty( TYPE_ATTRIBUTE ) == null )
		{
			// With no type attribute, the credentials type is "hold".
			credentialsProperties.setProperty( TYPE_ATTRIBUTE, "hold" );
		}
		try
		{
			encryptorDecryptor = createEncryptor(credentialsProperties);
			// The key id is stored alongside the encryptor and passed with each encrypt and
			// decrypt call.
			encryptionKeyId = encryptorDecryptor.getKeyString();
		}
		catch (ServiceException ex)
		{
			logger.log(Level.SEVERE, "Error reading environment file", ex);
			throw new ServletException(ex);
		}
	}

	private void parseKeyManager(XMLStreamReader reader) throws ServiceException, XMLStreamException, ServletException
	{
		parseProperties( reader, dataSourceProperties );
		// A file-type key manager is rewritten into the repository form by buildKeyProperties,
		// using the keystore directory resolved during initLogging; any other type is kept as
		// given.
		if( TYPE_FILE.equals( dataSourceProperties.getProperty( TYPE_ATTRIBUTE ) ) )
		{
			dataSourceProperties = buildKeyProperties( dataSourceProperties, getKeystoreDir() );
		}
	}

	private void parseHMacKeyManager(XMLStreamReader reader) throws ServiceException, XMLStreamException, ServletException
	{
		if( hmacProperties == null )
		{
			hmacProperties = new Properties();
		}
		parseProperties( reader, hmacProperties );
		// If this element and all earlier ones had no attributes, tokenHeaders stays null.
		if( ! hmacProperties.isEmpty() )
		{
			try
			{
				tokenHeaders = new TokenHeaders(hmacProperties);
			} catch (NoSuchAlgorithmException e) {
				// Checked failures are wrapped in RuntimeException, and initialize's general catch
				// turns them into a ServletException.
				throw new RuntimeException(e);
			} catch (InvalidKeyException e) {
				throw new RuntimeException(e);
			} catch (DecoderException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void parseMessageQueueManager(XMLStreamReader reader) throws ServiceException, XMLStreamException, ServletException
	{
		try {
			int eventType;
			// Each attribute is checked by name; an unknown one throws invalidAttribute with the
			// attribute's name as the value.
			int attributeCount = reader.getAttributeCount();
			for( int i = 0 ; i < attributeCount ; i++)
			{
				String attName = reader.getAttributeName( i ).getLocalPart(); 
				String attValue = reader.getAttributeValue( i );
				
				if( attName.equals( MQ_TYPE_ATTRIBUTE ) ) {

					messageQueueManagerType = attValue;
				}
				else if( attName.equals( ACCESS_KEY_ATTRIBUTE ) ){

					// The keys are decrypted while parsing, so CredentialsManager must appear
					// earlier in the file.
					mqAccessKey = decryptValue( attValue );
				}
				else if( attName.equals( SECRET_KEY_ATTRIBUTE ) ){
	
					mqSecretKey = decryptValue( attValue );
				}
				else if( attName.equals( DEVICE_REGISTRATION_TOPIC_ATTRIBUTE ) ){
					
					deviceRegistrationTopic = attValue;
				}
				else if( attName.equals( DAS_BROADCAST_TOPIC_ATTRIBUTE ) ){
					
					dasBroadcastTopic = attValue;
				}
				else if( attName.equals( HOSTS_ATTRIBUTE ) ){
					
					mqHosts = attValue;
				}
				else if( attName.equals( HOSTNAME_ATTRIBUTE ) ){
					
					mqHostname = attValue;
				}
				else if( attName.equals( PORT_ATTRIBUTE ) ){
	
					// A non-numeric port, timeout or count throws NumberFormatException, which is
					// an IllegalArgumentException, and ends in the same error as the range checks
					// below.
					mqPort = Integer.parseInt( attValue );
				}
				else if( attName.equals( TIMEOUT_ATTRIBUTE ) ){
	
					mqTimeout = Integer.parseInt( attValue );
				}
				else if( attName.equals( POLL_INTERVAL_MS_ATTRIBUTE ) ){
					
					pollIntervalMs = Integer.parseInt( attValue );
					// pollIntervalMs="-1" or maxConsumers="0" fails the parse; "0" is a valid poll
					// interval.
					if( pollIntervalMs <  0 ) {
						throw new IllegalArgumentException( POLL_INTERVAL_MS_ATTRIBUTE );
					}
				}
				else if( attName.equals( POLL_TIMEOUT_MS_ATTRIBUTE ) ){
					
					pollTimeoutMs = Integer.parseInt( attValue );
				}
				else if( attName.equals( MAX_CONSUMERS_ATTRIBUTE ) ){
					
					maxConsumers = Integer.parseInt( attValue );
					if( maxConsumers < 1 ) {
						throw new IllegalArgumentException( MAX_CONSUMERS_ATTRIBUTE );					
					}
				}
				else if( attName.equals( ENABLE_LOGGING_LISTENER_ATTRIBUTE ) ){

					enableLoggingListener = Boolean.parseBoolean( attValue );
				}
				else {		
					throw invalidAttribute( TYPE_ATTRIBUTE, attName );
				}
			}
			// The element's content is ignored; the reader stops on the first END_ELEMENT.
			eventType = reader.next();
			while( XMLStreamReader.END_ELEMENT != eventType )
			{
				eventType = reader.next();
			}
		}catch( IllegalArgumentException e ) {
			// Any IllegalArgumentException from the attributes becomes one errorManager error,
			// which parseEnvironment propagates.
			throw errorManager.createError( 222206091, e );
		}
	}

	private void initMessageQueueManager() throws ServletException {

		// the TCP types need the notification server; without NotificationServerAvailable
		// there is no queue, as with MessageQueueManagerNone
		if( !hasFlag(FlagNotificationServer)
				&& (messageQueueManagerType.equals( MQ_MANAGER_TCP ) || messageQueueManagerType.equals( MQ_MANAGER_TCP2 )) ){
			// Falls back to the no-op manager before the type is matched, so without the flag a
			// TCP type never reaches its branch.
			messageQueueManagerType = MQ_MANAGER_NONE;
		}
		if( messageQueueManagerType.equals( MQ_MANAGER_TCP ) ){
			if ( (mode & FlagNotificationServer) == FlagNotificationServer ){
				try {
					// Host, port and timeout come from the hostname, port and timeout attributes.
					// If construction fails, only the message is kept in the ServletException.
					messageQueueManager = new TcpMessageQueueManager(this.mqHostname, this.mqPort, this.mqTimeout, errorManager );
					if (logger.isLoggable(Level.INFO)) {
						logger.logp( Level.INFO, logger.getName(), INIT_MQ_SOURCE_METHOD, "Using TCP Message Queue Manager" );
					}
				}catch( ServiceException ex ) {
					throw new ServletException( ex.getMessage() );
				}
			}
		}
		// Second generation, with ssl support.
		else if( messageQueueManagerType.equals( MQ_MANAGER_TCP2 ) ){
			if ( (mode & FlagNotificationServer) == FlagNotificationServer ){
				try {
					// The v2 manager also gets onPremiseEnabled, the SSL setting of the on-premise
					// element.
					messageQueueManager = new TcpV2MessageQueueManager(this.mqHostname, this.mqPort,this.onPremiseEnabled, this.mqTimeout, errorManager );
					if (logger.isLoggable(Level.INFO)) {
						logger.logp( Level.INFO, logger.getName(), INIT_MQ_SOURCE_METHOD, "Using TCP Message Queue Manager - v2" );
					}
				}catch( ServiceException ex ) {
					throw new ServletException( ex.getMessage() );
				}
			}
		}else if( messageQueueManagerType.equals( MQ_MANAGER_HYBRID ) ){
			try {
				// The hybrid and local managers read their settings from this environment.
				messageQueueManager = new HybridMessageQueueManager(this);
				if (logger.isLoggable(Level.INFO)) {
					logger.logp( Level.INFO, logger.getName(), INIT_MQ_SOURCE_METHOD, "Using Hybrid Message Queue Manager" );
				}
			}catch( ServiceException ex ) {
				throw new ServletException( ex.getMessage() );
			}

		}else if( messageQueueManagerType.equals( MQ_MANAGER_LOCAL ) ) {
			messageQueueManager = new LocalMessageQueueManager(this);
			if (logger.isLoggable(Level.INFO)) {
				logger.logp( Level.INFO, logger.getName(), INIT_MQ_SOURCE_METHOD, "Using Local Message Queue Manager" );
			}

		}
		else if( messageQueueManagerType.equals( MQ_MANAGER_NONE ) )
		{
			// The default type when no MessageQueueManager element gave one.
			messageQueueManager = new NoopMessageQueueManager(this,  errorManager );	
			if (logger.isLoggable(Level.INFO))
			{
				logger.logp( Level.INFO, logger.getName(), INIT_MQ_SOURCE_METHOD, "Using No-op Message Queue Manager" );
			}
		}
		else
		{
			// Any other type string aborts startup.
			ServletException ex = new ServletException( "Error getting Message Queue manager.  " + "Invalid manager type: " + messageQueueManagerType );
			if (logger.isLoggable(Level.SEVERE))
			{
				logger.logp( Level.SEVERE, logger.getName(), INIT_MQ_SOURCE_METHOD, ex.getMessage()  );
			}
			throw ex;
		}
	}

	private void parseAccountDb(XMLStreamReader reader) throws XMLStreamException, ServiceException
	{
		// Fills accountDbSettings in place.
		parseDbSettings( reader, accountDbSettings);
	}

	private void parsePersistenceDb(XMLStreamReader reader) throws XMLStreamException, ServiceException
	{
		// A new object each time, so a non-null persistenceDbSettings shows that the element was
		// present.
		persistenceDbSettings = new DbSettings();
		parseDbSettings( reader, persistenceDbSettings);
	}
	
	private void parseJsonParser(XMLStreamReader reader) throws XMLStreamException
	{
		jsonParserSettings.owner = this;
		jsonParserSettings.driverClass = null;
		jsonParserSettings.url = null;
		// The parser pool bounds reuse the connection fields: minParsers defaults to 0 and
		// maxParsers to 10. The element's content is ignored.
		jsonParserSettings.minConnections = readInt( reader, MIN_PARSERS_ATTRIBUTE, 0 );
		jsonParserSettings.maxConnections = readInt( reader, MAX_PARSERS_ATTRIBUTE, 10 );
		int eventType = reader.next();
		while( XMLStreamReader.END_ELEMENT != eventType )
		{
			eventType = reader.next();
		}
	}	

	private String resolvePath(String path)
	{
		String resolvedPath = path;
		// Absolute paths are kept; "dsm.xml" becomes <home>/config/dsm.xml.
		if( ! new File( path ).isAbsolute() )
		{
			resolvedPath = getConfigDir() + File.separatorChar + path;
		}
		return resolvedPath;
	}

	/**
	 * Add worker thread to list for reuse.
	 * @param worker Worker thread
	 */
	public void returnWorkerThread(WorkerThread worker)
	{
		synchronized (idleWorkers)
		{
			// Returned workers go to the end of the list, so the most recently returned one is
			// reused first.
			idleWorkers.add( worker );
		}
	}

	/**
	 * Reuse a worker thread if one exists, otherwise create a new
	 * one.
	 * @return Worker thread
	 */
	public WorkerThread acquireWorkerThread()
	{
		synchronized (idleWorkers)
		{
			// Reuses the last idle worker, removing it from the end of the list in constant time.
			int numWorkers = idleWorkers.size();
			if (numWorkers > 0)
			{
				if (systemContext.logger.isLoggable(Level.FINE))
				{
					systemContext.logger.logp(Level.FINE, systemContext.logger.getName(), systemContext.sourceName, "Worker thread pool reusing thread {0}", new Object[] { idleWorkers.get( numWorkers - 1 ) });
				}
				return idleWorkers.remove( numWorkers - 1 );
			}
		}
		// Built outside the idleWorkers lock, so other callers can take idle workers meanwhile. A
		// new worker is not in idleWorkers until returnWorkerThread adds it.
		final WorkerThread worker = new WorkerThread(sessionManager, this);
		synchronized (allWorkers)
		{
			// Numbering and registration happen under the allWorkers lock: the first new worker is
			// Worker-1, the next Worker-2.
			worker.assignName( "Worker-" + workerCounter );
			workerCounter++;
			allWorkers.add( worker );
		}
		if (systemContext.logger.isLoggable(Level.INFO))
		{
			systemContext.logger.logp(Level.INFO, systemContext.logger.getName(), systemContext.sourceName, "Created worker thread {0}", new Object[]{worker.toString() });
		}
		return worker;
	}

	/**
	 * Shutdown all threads associated with the environment.
	 */
	void shutdown()
	{
		// Shut down the socket channel pool
		if( this.isOnPremiseHybrid() ) {
			// The on-premise socket factory is released first, and only when it was set up.
			environmentOnPremise.destroySocketFactory(this, logger);
		}
		pluginAuth.shutdown();
		
		// While shutdown holds the allWorkers lock, acquireWorkerThread waits before it can
		// register a new worker.
		synchronized (allWorkers)
		{
			// Iterate backwards
			final int numWorkers = allWorkers.size();
			if (logger.isLoggable(Level.INFO))
			{
				logger.info( "Shutting down " + numWorkers + " worker thread" + ( numWorkers > 1 ? "s" : "" ) );
			}
			for (int i = numWorkers - 1; 0 <= i; i--)
			{
				// Workers are only told to stop through running=false; none is joined.
				allWorkers.get( i ).running = false;
			}
			if (logger.isLoggable(Level.INFO))
			{
				logger.info( "Worker thread" + ( numWorkers > 1 ? "s" : "" ) + " told to stop" );
			}

			try
			{
				// Test mode stops the shared pool at once. Otherwise shutdown waits up to 15
				// seconds, forces shutdownNow and waits up to 15 seconds more, so this step can
				// take about 30 seconds.
				if( this.testMode )
				{
					executorService.shutdownNow();
					logger.info( "Thread pool shut down - test mode" );
				}
				else
				{				
					executorService.shutdown();
					if( ! executorService.awaitTermination(15, TimeUnit.SECONDS ) )
					{
						if (logger.isLoggable(Level.INFO))
						{
							logger.info("Wait for thread pool termination expired");
						}
						executorService.shutdownNow();
						if( ! executorService.awaitTermination(15, TimeUnit.SECONDS ) )
						{
							if (logger.isLoggable(Level.INFO))
							{
								logger.info("Thread pool did not terminate");
							}
						}
						if (logger.isLoggable(Level.INFO))
						{
							logger.info( "Thread pool terminated" );
						}
					}
				}
			}
			catch (InterruptedException e)
			{
				if (logger.isLoggable(Level.INFO))
				{
					logger.info( e.toString() );
				}
				// An interrupt during the wait forces the pool down at once.
				executorService.shutdownNow();
				if (logger.isLoggable(Level.INFO))
				{
					logger.info( "Thread pool terminated" );
				}
			}
		}

		try {
			// A failure stopping the cache backends is logged, and shutdown continues.
			shutdownMeterManagers();
		}catch( ServiceException ex) {
			logger.log( Level.SEVERE, "Failure during meter manager shutdown", ex );
		}
		if( null != this.dataSourceManagerUtil )
		{
			// The data source manager utility is asked to shut down and then interrupted, which
			// cuts short any wait it is in.
			this.dataSourceManagerUtil.shutdown(true);
			this.dataSourceManagerUtil.interrupt();
		}
	
		if ( tokenMaintenanceThread != null){
			// The token thread is flagged, interrupted and given two seconds to end; a timeout is
			// not reported.
			tokenMaintenanceThread.stopRequested = true;
			tokenMaintenanceThread.thread.interrupt();
			try{
				tokenMaintenanceThread.thread.join(2000);
			}catch(InterruptedException e){
				if (logger.isLoggable(Level.CONFIG)){
					logger.log(Level.CONFIG, "Unable to stop authorization token maintenance thread", e);
				}
			}
		}

		if (persistenceManager != null)
		{
			try
			{
				persistenceManager.close();
			}
			catch (ServiceException ex)
			{
				// A close failure is passed to errorManager.createError, and the result is not
				// thrown, so shutdown goes on.
				errorManager.createError( 222206008, ex );
			}
		}
		if (sessionManager != null)
		{
			try
			{
				sessionManager.close();
			}
			catch (ServiceException ex)
			{
				errorManager.createError( 222206008, ex );
			}
		}

		if (persistenceDbPool != null) {
			// The persistence pool stops after the managers that used it are closed.
			persistenceDbPool.stop();
		}
		
		if ( messageQueueDispatcher != null ) {
			// The dispatcher is closed before shutdownNow interrupts its thread.
			messageQueueDispatcher.close();
			if( messageDispatcherExecutor != null )
			{
				messageDispatcherExecutor.shutdownNow();
			}

			if( logger.isLoggable( Level.CONFIG ) ) {
				logger.log( Level.CONFIG, "Message Dispatcher Destroyed" );
			}
		}
		
		// Stop Persistence Cache Cleanup Thread
		if ( persistenceCacheCleaner != null ) {
			persistenceCacheCleaner.stop( logger );
		}

		// Stop Data Store Profile Loader Thread
		if ( dataStoreProfileLoader != null ) {
			dataStoreProfileLoader.stop( logger );
		}

		if ( clockThread != null)
		{
			// The clock thread is only flagged to stop.
			clockThread.stopRequested = true;
		}
		if ( monitorService != null)
		{
			monitorService.stop();
		}
		if (systemTimerTask != null)
		{
			try
			{
				systemTimerTask.stop();
			}
			catch (ServiceException ex)
			{
				errorManager.createError( 222206008, ex );
			}
		}
	
		// Clean up loggers
		Logger loggers[] = { logger, filterLogger, cloudCommonLogger, onPremiseLogger };
		// The handlers of the four environment loggers are flushed and closed; loggers that were
		// never created are null and skipped.
		for( Logger logItem : loggers ) {
			if (logItem != null) {
				Handler[] handlers = logItem.getHandlers();
				for (Handler handler : handlers) 
				{
					handler.flush();
					handler.close();
				}
			}		
		}

		// The null check below skips the trailing null.
		RequestSession sessionDetails[] =  { messagingContext,
				filterContext,
				backgroundContext,
				systemContext,
				null
		};

		for (RequestSession rs : sessionDetails) {
			if (rs != null) {
				Logger rsLogger = rs.logger;
				if( rsLogger != null ) {
					Handler[] handlers = rsLogger.getHandlers();
					for (Handler handler : handlers) 
					{
						handler.flush();
						handler.close();
					}
				}
			}
		}
	
		if (!localMode)
		{
			// Outside local mode, the maintenance thread is flagged and interrupted, and then the
			// account DB pool is closed.
			maintenanceThread.stopRequested = true;
			maintenanceThread.interrupt();
			connectionManager.close();
		}

		try
		{
			// Deregisters the JDBC drivers tied to this class's class loader; a RuntimeException
			// is logged as a warning.
			DriverDeregistrar.deregister( getClass().getClassLoader() );
		}
		catch( RuntimeException ex )
		{
			logger.log( Level.WARNING, "Unable to deregister JDBC drivers during shutdown", ex );
		}
		// Clears only the thread that runs shutdown.
		clearThreadLocal();
	}

	public boolean isOnPremiseHybrid(){	
		// Requires all three conditions: not local, FlagNotificationServer and FlagOnPremise.
		// FlagOnPremise is set only when the on-premise element is accepted during parsing.
		return !localMode && hasFlag(FlagNotificationServer) && hasFlag(FlagOnPremise);
	}

	/**
	 * OData settings read from the OData element of the environment file.
	 */
	public class ODataSettings
	{
		/**
		 * An inner class, so its methods use the enclosing environment's logger and
		 * dataSourceManagerUtil. The fields start from the defaults above, and only OData children
		 * replace them.
		 */
		private int sessionTimeout = ODATA_DEFAULT_SESSION_TIMEOUT;
		private int serverSessionTimeout = ODATA_DEFAULT_SERVER_SESSION_TIMEOUT;
		private int maxEntitiesPageSize = DEFAULT_MAX_ENTITIES_PAGE_SIZE;
		private int minEntitiesPageSize = DEFAULT_MIN_ENTITIES_PAGE_SIZE;
		private int defaultEntitiesPageSize = DEFAULT_ENTITIES_PAGE_SIZE;
		private int maxEntitiesWaitSeconds = DEFAULT_MAX_ENTITIES_WAIT_SECONDS;
		private int maxEntitiesQueueSize = DEFAULT_MAX_ENTITIES_QUEUE_SIZE;
		private int entitiesContinueSleepMillis = DEFAULT_ENTITIES_CONTINUE_SLEEP_MILLIS;
		private int maxEntitiesOfferWaitSeconds = DEFAULT_MAX_ENTITIES_OFFER_WAIT_SECONDS;
		private int maxEntitiesPollWaitSeconds = DEFAULT_MAX_ENTITIES_POLL_WAIT_SECONDS;
		private boolean enableTestDelays = DEFAULT_ENABLE_TEST_DELAYS;
		private int maxGetPageRetries = DEFAULT_MAX_GET_PAGE_RETRIES;
		private int clientPagingTopThreshold = DEFAULT_CLIENT_PAGING_TOP_THRESHOLD;
		private boolean cacheProgressId = DEFAULT_CACHE_PROGRESS_ID;
		private int validForMillis = DEFAULT_VALID_FOR_MILLIS;
		private int validateAfterMillis = DEFAULT_VALIDATE_AFTER_MILLIS;
		private int updateExpirationThreshold = DEFAULT_ODATA_UPDATE_EXPIRATION_THRESHOLD;
		private int maxSemaphoreIdleTimeoutMillis = DEFAULT_MAX_SEMAPHORE_IDLE_TIMEOUT_MILLIS;
		private int maxSemaphoreCheckIntervalMillis = DEFAULT_MAX_SEMAPHORE_CHECK_INTERVAL_MILLIS;
		private int maxSemaphorePermits = DEFAULT_MAX_SEMAPHORE_PERMITS;

		void parse(XMLStreamReader reader) throws XMLStreamException
		{
			// Each recognized child replaces one field. A bad number keeps the current value and
			// logs a warning; an unknown child aborts the parse.
			int eventType = reader.next();
			while( XMLStreamReader.END_ELEMENT != eventType )
			{
				if( XMLStreamReader.START_ELEMENT == eventType )
				{
					String localName = reader.getLocalName();
					if (localName.equals( SERVER_SESSION_TIMEOUT_ELEMENT ))
					{
						serverSessionTimeout = readIntSetting( reader, serverSessionTimeout, SERVER_SESSION_TIMEOUT_ELEMENT );
					}
					else if (localName.equals( SESSION_TIMEOUT_ELEMENT ))
					{
						sessionTimeout = readIntSetting( reader, sessionTimeout, SESSION_TIMEOUT_ELEMENT );
					}
					else if (localName.equals( MAX_ENTITIES_PAGE_SIZE_ELEMENT ))
					{
						maxEntitiesPageSize = readIntSetting( reader, maxEntitiesPageSize, MAX_ENTITIES_PAGE_SIZE_ELEMENT );
					}
					else if (localName.equals( MIN_ENTITIES_PAGE_SIZE_ELEMENT ))
					{
						minEntitiesPageSize = readIntSetting( reader, minEntitiesPageSize, MIN_ENTITIES_PAGE_SIZE_ELEMENT );
					}
					else if (localName.equals( DEFAULT_ENTITIES_PAGE_SIZE_ELEMENT ))
					{
						defaultEntitiesPageSize = readIntSetting( reader, defaultEntitiesPageSize, DEFAULT_ENTITIES_PAGE_SIZE_ELEMENT );
					}
					else if (localName.equals( MAX_ENTITIES_WAIT_SECONDS_ELEMENT ))
					{
						maxEntitiesWaitSeconds = readIntSetting( reader, maxEntitiesWaitSeconds, MAX_ENTITIES_WAIT_SECONDS_ELEMENT );
					}
					else if (localName.equals( MAX_ENTITIES_QUEUE_SIZE_ELEMENT ))
					{
						maxEntitiesQueueSize = readIntSetting( reader, maxEntitiesQueueSize, MAX_ENTITIES_QUEUE_SIZE_ELEMENT );
					}
					else if (localName.equals( ENTITIES_CONTINUE_SLEEP_MILLIS_ELEMENT ))
					{
						entitiesContinueSleepMillis = readIntSetting( reader, entitiesContinueSleepMillis, ENTITIES_CONTINUE_SLEEP_MILLIS_ELEMENT );
					}
					else if (localName.equals( MAX_ENTITIES_OFFER_WAIT_SECONDS_ELEMENT ))
					{
						maxEntitiesOfferWaitSeconds = readIntSetting( reader, maxEntitiesOfferWaitSeconds, MAX_ENTITIES_OFFER_WAIT_SECONDS_ELEMENT );
					}
					else if (localName.equals( MAX_ENTITIES_POLL_WAIT_SECONDS_ELEMENT ))
					{
						maxEntitiesPollWaitSeconds = readIntSetting( reader, maxEntitiesPollWaitSeconds, MAX_ENTITIES_POLL_WAIT_SECONDS_ELEMENT );
					}
					else if (localName.equals( ENABLE_TEST_DELAYS_ELEMENT ))
					{
						enableTestDelays = readBooleanSetting( reader, enableTestDelays, ENABLE_TEST_DELAYS_ELEMENT );
					}
					else if (localName.equals( MAX_GET_PAGE_RETRIES_ELEMENT ))
					{
						maxGetPageRetries = readIntSetting( reader, maxGetPageRetries, MAX_GET_PAGE_RETRIES_ELEMENT );
					}
					else if (localName.equals( CLIENT_PAGING_TOP_THRESHOLD_ELEMENT ))
					{
						clientPagingTopThreshold = readIntSetting( reader, clientPagingTopThreshold, CLIENT_PAGING_TOP_THRESHOLD_ELEMENT );
					}
					else if (localName.equals( CACHE_PROGRESS_ID_ELEMENT ))
					{
						cacheProgressId = readBooleanSetting( reader, cacheProgressId, CACHE_PROGRESS_ID_ELEMENT );
					}
					else if (localName.equals( VALID_FOR_MILLIS_ELEMENT ))
					{
						validForMillis = readIntSetting( reader, validForMillis, VALID_FOR_MILLIS_ELEMENT );
					}
					else if (localName.equals( VALIDATE_AFTER_MILLIS_ELEMENT ))
					{
						validateAfterMillis = readIntSetting( reader, validateAfterMillis, VALIDATE_AFTER_MILLIS_ELEMENT );
					}
					else if (localName.equals( UPDATE_EXPIRATION_THRESHOLD_ELEMENT ))
					{
						updateExpirationThreshold = readIntSetting( reader, updateExpirationThreshold, UPDATE_EXPIRATION_THRESHOLD_ELEMENT );
					}
					else if (localName.equals( MAX_SEMAPHORE_IDLE_TIMEOUT_MILLIS_ELEMENT ))
					{
						// Setting the idle timeout also recomputes the check interval, so a
						// MaxSemaphoreCheckIntervalMillis element has to come after this one to
						// take effect.
						setMaxSemaphoreIdleTimeoutMillis( readIntSetting( reader, maxSemaphoreIdleTimeoutMillis, MAX_SEMAPHORE_IDLE_TIMEOUT_MILLIS_ELEMENT ) );
					}
					else if (localName.equals( MAX_SEMAPHORE_CHECK_INTERVAL_MILLIS_ELEMENT ))
					{
						setMaxSemaphoreCheckIntervalMillis( readIntSetting( reader, maxSemaphoreCheckIntervalMillis, MAX_SEMAPHORE_CHECK_INTERVAL_MILLIS_ELEMENT ) );
					}
					else if (localName.equals( MAX_SEMAPHORE_PERMITS_ELEMENT ))
					{
						maxSemaphorePermits = readIntSetting( reader, maxSemaphorePermits, MAX_SEMAPHORE_PERMITS_ELEMENT );
					}
					else
					{
						throw BaseEnvironment.unknownElement( localName );
					}
				}
				eventType = reader.next();
			}
		}

		private int readIntSetting(XMLStreamReader reader, int defaultValue, String name) throws XMLStreamException
		{
			// readText consumes the child element, and the value is parsed from its text.
			String text = Environment.this.readText( reader );
			int value = defaultValue;
			try
			{
				value = Integer.parseInt( text );
			}
			catch (NumberFormatException ex)
			{
				logParseError( name, ex );
			}
			return value;
		}

		private boolean readBooleanSetting(XMLStreamReader reader, boolean defaultValue, String name) throws XMLStreamException
		{
			String text = Environment.this.readText( reader );
			boolean value = defaultValue;
			try
			{
				// Boolean.parseBoolean does not throw: any text other than a case-insensitive
				// "true", null included, gives false instead of the default.
				value = Boolean.parseBoolean( text );
			}
			catch (Exception ex)
			{
				logParseError( name, ex );
			}
			return value;
		}

		private void logParseError(String name, Exception ex)
		{
			if (logger.isLoggable(Level.WARNING))
			{
				logger.logp( Level.WARNING, "Environment.ODataSettings", "config parsing", "error parsing " + name + ". Using default", ex );
			}
		}

		void logSettings()
		{
			// Logs only when INFO is enabled, using the enclosing environment's logger.
			if (logger.isLoggable(Level.INFO))
			{
				logSetting( SERVER_SESSION_TIMEOUT_ELEMENT, serverSessionTimeout );
				logSetting( SESSION_TIMEOUT_ELEMENT, sessionTimeout );
				logSetting( MAX_ENTITIES_WAIT_SECONDS_ELEMENT, maxEntitiesWaitSeconds );
				logSetting( MAX_ENTITIES_QUEUE_SIZE_ELEMENT, maxEntitiesQueueSize );
				logSetting( ENTITIES_CONTINUE_SLEEP_MILLIS_ELEMENT, entitiesContinueSleepMillis );
				logSetting( MAX_ENTITIES_OFFER_WAIT_SECONDS_ELEMENT, maxEntitiesOfferWaitSeconds );
				logSetting( MAX_ENTITIES_POLL_WAIT_SECONDS_ELEMENT, maxEntitiesPollWaitSeconds );
				logSetting( CLIENT_PAGING_TOP_THRESHOLD_ELEMENT, clientPagingTopThreshold );
				logSetting( CACHE_PROGRESS_ID_ELEMENT, cacheProgressId );
				logSetting( VALID_FOR_MILLIS_ELEMENT, validForMillis );
				logSetting( VALIDATE_AFTER_MILLIS_ELEMENT, validateAfterMillis );
				logSetting( UPDATE_EXPIRATION_THRESHOLD_ELEMENT, updateExpirationThreshold );
				logSetting( MAX_SEMAPHORE_IDLE_TIMEOUT_MILLIS_ELEMENT, maxSemaphoreIdleTimeoutMillis );
				logSetting( MAX_SEMAPHORE_CHECK_INTERVAL_MILLIS_ELEMENT, maxSemaphoreCheckIntervalMillis );
			}
		}

		private void logSetting(String name, int value)
		{
			logger.logp( Level.INFO, logger.getName(), "Environment.ODataSettings", name + ": " + value );
		}

		private void logSetting(String name, boolean value)
		{
			logger.logp( Level.INFO, logger.getName(), "Environment.ODataSettings", name + ": " + value );
		}

		int getSessionTimeout()
		{
			return sessionTimeout;
		}

		int getServerSessionTimeout()
		{
			return serverSessionTimeout;
		}

		public boolean isCacheProgressId()
		{
			return cacheProgressId;
		}

		public int getValidForMillis()
		{
			return validForMillis;
		}

		public int getValidateAfterMillis()
		{
			return validateAfterMillis;
		}

		public int getUpdateExpirationThreshold()
		{
			return updateExpirationThreshold;
		}

		public int getMaxSemaphoreIdleTimeoutMillis()
		{
			return maxSemaphoreIdleTimeoutMillis;
		}

		public int getMaxSemaphoreCheckIntervalMillis()
		{
			return maxSemaphoreCheckIntervalMillis;
		}

		public int getMaxSemaphorePermits()
		{
			return maxSemaphorePermits;
		}

		/**
		 * Set the idle timeout; the check interval becomes a fifth of it, at most 5 minutes.
		 */
		public void setMaxSemaphoreIdleTimeoutMillis(int maxSemaphoreIdleTimeoutMillis)
		{
			this.maxSemaphoreIdleTimeoutMillis = maxSemaphoreIdleTimeoutMillis;
			// The check interval is a fifth of the idle timeout, capped at 300000: 600000 gives
			// 120000, and the default 1800000 gives 360000, which is capped to 300000.
			setMaxSemaphoreCheckIntervalMillis( maxSemaphoreIdleTimeoutMillis / 5 < 300000 ? maxSemaphoreIdleTimeoutMillis / 5 : 300000 );
		}

		public void setMaxSemaphoreCheckIntervalMillis(int maxSemaphoreCheckIntervalMillis)
		{
			// Wake the maintenance thread so that a shorter interval takes effect
			if (maxSemaphoreCheckIntervalMillis < this.maxSemaphoreCheckIntervalMillis && null != dataSourceManagerUtil)
			{
				// The utility is interrupted only when the new interval is shorter and the utility
				// has been started. During the first parse it is still null, so nothing is
				// interrupted.
				dataSourceManagerUtil.interrupt();
			}
			this.maxSemaphoreCheckIntervalMillis = maxSemaphoreCheckIntervalMillis;
		}

		// the OData settings are the service configuration SchemaMap reads.
		/**
		 * The entity name mode of a version 3 schema map that names none.
		 */
		public com.ellefen.cloudservice.odata.model.EntityNameMode getDefaultEntityNameMode()
		{
			// Always GUESS; no OData setting changes it.
			return com.ellefen.cloudservice.odata.model.EntityNameMode.GUESS;
		}
	}

	public Properties getKeyManagerProperties()
	{
		// Returns the field itself, not a copy, so a caller's changes affect later encryptor
		// creation.
		return dataSourceProperties;
	}

	/**
	 * Resolves a name through the environment's properties (update.properties); a name not set
	 * there resolves to itself.
	 */
	public String resolveName(String name)
	{
		// With update.properties holding KEY=val, resolveName("KEY") gives "val" and
		// resolveName("OTHER") gives "OTHER".
		return updateProperties != null ? updateProperties.getProperty(name, name) : name;
	}

	public Logger getLogger()
	{
		return logger;
	}

	public Logger getFilterLogger()
	{
		return filterLogger;
	}

	public java.util.logging.Level getDefaultLogLevel()
	{
		return defaultLogLevel;
	}

	public SystemTimerTask getSystemTimerTask()
	{
		return systemTimerTask;
	}

	public boolean isDataStoreProfileUsesFile()
	{
		return dataStoreProfileUsesFile;
	}

	public BlobStore getBlobStore()
	{
		return blobStore;
	}

	public String encryptValue(String value) throws ServiceException
	{
		if (value == null)
		{
			// A null value is an error, but an empty string is returned as it is, without calling
			// the encryptor.
			throw errorManager.createError( 222208213 );
		}
		if (value.isEmpty())
		{
			return value;
		}
		return encryptorDecryptor.encrypt( value, encryptionKeyId );
	}

	public String decryptValue(String value) throws ServiceException
	{
		// Same rules as encryptValue: null fails, "" is returned unchanged, and anything else is
		// decrypted with encryptionKeyId.
		if (value == null)
		{
			throw errorManager.createError( 222208214 );
		}
		if (value.isEmpty())
		{
			return value;
		}
		return encryptorDecryptor.decrypt( value, encryptionKeyId );
	}

	private String decryptUrlParam(String url, String param, char separator) throws ServiceException
	{
		// Only the first occurrence of param is handled.
		int start = url.indexOf( param );
		if (start < 0)
		{
			return url;
		}
		int valueStart = start + param.length();
		// The encrypted value runs to the next separator or to the end. With ';', "x;user=E1;db=a"
		// becomes "x;user=" + decrypt("E1") + ";db=a", while "x;advancedOptions=E2;db=a" becomes
		// "x;" + decrypt("E2") + ";db=a".
		int end = url.indexOf( separator, valueStart );
		// The advancedOptions key itself is dropped, only its decrypted value is kept
		String result = (param.equals( "advancedOptions=" ) ? url.substring( 0, start ) : url.substring( 0, valueStart ))
				+ decryptValue( end >= 0 ? url.substring( valueStart, end ) : url.substring( valueStart ) );
		if (end >= 0)
		{
			result = result + url.substring( end );
		}
		return result;
	}

	protected String decryptUrlCredentials(String url, char separator) throws ServiceException
	{
		// Decrypts user, then password, then advancedOptions, each step working on the result of
		// the previous one.
		return decryptUrlParam( decryptUrlParam( decryptUrlParam( url, "user=", separator ), "password=", separator ), "advancedOptions=", separator );
	}

	private void resolveHomeDirs() throws ServletException
	{
		try
		{
			// Values preset by the test constructor are kept; only null fields are derived.
			if (catalinaHome == null)
			{
				String home = System.getProperty( CATALINA_HOME_PROPERTY );
				if (home != null)
				{
					// The DAS home is the parent of catalina.home in canonical form, so
					// /srv/a/container becomes /srv/a.
					catalinaHome = new File( home + File.separatorChar + ".." ).getCanonicalPath();
					if (System.getProperty( CATALINA_BASE_PROPERTY ) == null)
					{
						// catalina.base is required as well; initLogging also reads it as the
						// fallback log directory.
						throw new ServletException( "Error locating catalina.base property" );
					}
				}
				else
				{
					String domainHome;
					if ((domainHome = System.getenv( DOMAIN_HOME_ENV )) == null)
					{
						throw new ServletException( "Error locating ddcloud home directory" );
					}
					// Without catalina.home, DOMAIN_HOME=/d gives /d/ddcloud/das; with neither
					// set, startup fails.
					catalinaHome = domainHome + File.separatorChar + DDCLOUD_DIR + File.separatorChar + DAS_DIR;
				}
			}
			if (dataStoresDir == null)
			{
				dataStoresDir = catalinaHome + File.separatorChar + DATASTORES_DIR;
			}
			if (dataStoreProfilesFile == null)
			{
				// Uses getConfigDir, so the file is <home>/config/datastore-profiles.xml.
				dataStoreProfilesFile = getConfigDir() + File.separator + "datastore-profiles.xml";
			}
			if (driversDir == null)
			{
				// Defaults to <home>/server/drivers, the same path getServerDriversDir returns.
				driversDir = catalinaHome + File.separatorChar + "server" + File.separatorChar + DRIVERS_DIR_NAME;
			}
		}
		catch (IOException ex)
		{
			throw new ServletException( "Error locating DDCloud Home", ex );
		}
	}

	public String getDasHome()
	{
		return catalinaHome;
	}

	public String getConfigDir()
	{
		// Derived from catalinaHome on every call, so /srv/a gives /srv/a/config.
		return catalinaHome + File.separatorChar + CONFIG_DIR;
	}

	public String getDataStoresDir()
	{
		return dataStoresDir;
	}

	public String getDataStoreProfilesFile()
	{
		return dataStoreProfilesFile;
	}

	public String getKeystoreDir()
	{
		return keyStoreDir;
	}

	public String getLoggingDir()
	{
		return loggingDir;
	}

	public String getInstallDir()
	{
		// ELLEFEN.installDir wins. Otherwise <catalina.home>/../.. is used if it exists. Errors are
		// swallowed, and the result may be null.
		String dir = System.getProperty( INSTALL_DIR_PROPERTY );
		if (null == dir)
		{
			try
			{
				String home = System.getProperty( CATALINA_HOME_PROPERTY );
				if (null != home)
				{
					File file = new File( home + File.separatorChar + ".." + File.separatorChar + ".." );
					if (file.exists())
					{
						dir = file.getCanonicalPath();
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
		return dir;
	}

	public String getCacheDir()
	{
		// A non-empty CacheDirectory wins. Otherwise the ExecutionPersistence default is returned,
		// which stays null for a jdbcpool type or when there is no element.
		if (cacheDirectory != null && cacheDirectory.length() > 0)
		{
			return cacheDirectory;
		}
		return cacheDirDefault;
	}

	public String getDriversDir()
	{
		return driversDir;
	}

	public String getServerDriversDir()
	{
		return catalinaHome + File.separatorChar + "server" + File.separator + DRIVERS_DIR_NAME;
	}

	public String getParentDriversDir()
	{
		// One level above the DAS home and not normalized: /srv/a gives /srv/a/../drivers.
		return catalinaHome + File.separatorChar + ".." + File.separatorChar + DRIVERS_DIR_NAME;
	}

	/**
	 * Defaults, replaced by loadInstallerProperties when update.properties gives valid port
	 * numbers.
	 */
	public int internalDASPort = 8090;
	public int internalDASPortNonSSL = 8190;
	public int defaultInternalPort = 8190;
	/**
	 * -1 until EXTERNAL_SSL_API_PORT is set; getExternalBaseUrl prints it as it is.
	 */
	private int externalSslPort = -1;
	public boolean defaultInternalPortIsSSL = false;
	/**
	 * loadInstallerProperties sets this to the secure port followed by the non-secure one.
	 */
	public int[] internalPorts = null;
	public String internalPortScheme = "http";
	private String externalPortScheme = "https";
	public String installerVersion;
	public String webVersion;
	public String logCleanupDirectories;
	public String requiredLogFiles;
	// KeyStore location, separate from the data source or credential settings
	public String keyStoreDir;
	/**
	 * Keys read from update.properties by loadInstallerProperties and resolveKeystoreLocation.
	 */
	private static final String MUSTANG_SERVER_PROPERTY = "MUSTANG_SERVER";
	private static final String EXTERNAL_HOST_NAME_PROPERTY = "EXTERNAL_HOST_NAME";
	private static final String SSL_INTERNAL_API_PORT_PROPERTY = "MUSTANG_SSL_INTERNAL_API_PORT";
	private static final String INTERNAL_API_PORT_PROPERTY = "MUSTANG_INTERNAL_API_PORT";
	private static final String EXTERNAL_SSL_API_PORT_PROPERTY = "EXTERNAL_SSL_API_PORT";
	private static final String INTERNAL_PORT_SCHEME_PROPERTY = "INTERNAL_PORT_SCHEME";
	private static final String EXTERNAL_PORT_SCHEME_PROPERTY = "EXTERNAL_PORT_SCHEME";
	private static final String INSTALLER_VERSION_PROPERTY = "INSTALLER_VERSION";
	private static final String WEB_VERSION_PROPERTY = "WEB_VERSION";
	private static final String SECURITY_PROVIDER_PROPERTY = "SECURITY_PROVIDER";
	private static final String KEY_LOCATION_PROPERTY = "KEY_LOCATION";
	// Management API: the installation that update.properties describes
	private static final String INSTALL_ID_PROPERTY = "INSTALL_ID";
	private static final String INSTALL_KEY_PROPERTY = "INSTALL_KEY";
	/**
	 * Filled from INSTALL_ID and INSTALL_KEY; both stay null when update.properties lacks them.
	 */
	public final InstallInfo installInfo = new InstallInfo();

	// Load the installer configured properties into the environment
	private void loadInstallerProperties() throws ServletException{

		// Configure Server Ports First
		int securePort = getPortProperty(this.updateProperties, SSL_INTERNAL_API_PORT_PROPERTY);
		// Runs after loadUpdateProperties. getPortProperty returns -1 for a missing or non-numeric
		// port, so only valid values replace the defaults.
		if( -1  != securePort){
			this.internalDASPort = securePort ;
		}
		int nonSecurePort = getPortProperty(this.updateProperties, INTERNAL_API_PORT_PROPERTY);
		if( -1 != nonSecurePort){
			this.internalDASPortNonSSL = nonSecurePort;
		}
		int externalSslPort = getPortProperty(this.updateProperties, EXTERNAL_SSL_API_PORT_PROPERTY);
		if( -1 != externalSslPort){
			this.externalSslPort = externalSslPort;
		}

		// The scheme properties replace the defaults http and https only when present.
		String internalPortScheme = this.updateProperties.getProperty(INTERNAL_PORT_SCHEME_PROPERTY);
		if( null != internalPortScheme){
			this.internalPortScheme = internalPortScheme;
		}
		
		String externalPortScheme = this.updateProperties.getProperty(EXTERNAL_PORT_SCHEME_PROPERTY);

		if( null != externalPortScheme){
			this.externalPortScheme = externalPortScheme;
		}		
		
		// Set Versions
		String iVersion = this.updateProperties.getProperty(INSTALLER_VERSION_PROPERTY);
		if(null != iVersion){
			this.installerVersion = iVersion;
		}
		String wVersion = this.updateProperties.getProperty(WEB_VERSION_PROPERTY);
		if(null != wVersion){
			this.webVersion = wVersion;
		}

		String internalName = this.updateProperties.getProperty(MUSTANG_SERVER_PROPERTY);
		if(null != internalName){
			this.internalHostName = internalName;
		}
		String externalHostName = this.updateProperties.getProperty(EXTERNAL_HOST_NAME_PROPERTY);
		if(null != externalHostName){
			this.externalHostName = externalHostName;
		}
		
		// Management API: the installation's id and key, without which its handlers stay unset
		installInfo.installId = this.updateProperties.getProperty(INSTALL_ID_PROPERTY);
		// A missing INSTALL_KEY or INSTALL_ID leaves the matching field null.
		installInfo.installKey = this.updateProperties.getProperty(INSTALL_KEY_PROPERTY);

		String securityProvider = this.updateProperties.getProperty(SECURITY_PROVIDER_PROPERTY);		
		// A new generator is made on each call, using SECURITY_PROVIDER or "SUN", and it replaces
		// the static one shared by the whole process.
		secureRandom = new UtilsSecureRandom((null != securityProvider) ? securityProvider : "SUN", this.logger);
		
		// Set internal/default port Number
		if( "https".equalsIgnoreCase(this.internalPortScheme)){
			// A case-insensitive "https" scheme makes the secure port the default internal port;
			// any other scheme uses the non-secure port, 8190 by default.
			this.defaultInternalPort = this.internalDASPort;
			this.defaultInternalPortIsSSL = true;
		}else{
			this.defaultInternalPort = this.internalDASPortNonSSL;
			this.defaultInternalPortIsSSL = false;
		}
		
		if(null == secureRandom){
			secureRandom = new UtilsSecureRandom(null, this.logger);
		}
		
		// Ports for SSL and non SSL traffic
		this.internalPorts = new int[]{this.internalDASPort,this.internalDASPortNonSSL };
		
		// Logged at INFO only.
		if(logger.isLoggable(Level.INFO)) {
			StringBuilder builder = new StringBuilder();
			builder.append("[internalHostName=").append(this.internalHostName).append("],")
				.append("[defaultInternalPort=").append(this.defaultInternalPort).append("],")
				.append("[defaultInternalPortIsSSL=").append(this.defaultInternalPortIsSSL).append("],")
				.append("[internalDASPort=").append(this.internalDASPort).append("],")
				.append("[internalDASPortNonSSL=").append(this.internalDASPortNonSSL).append("],")
				.append("[internalPortScheme=").append(this.internalPortScheme).append("],")
				.append("[installDir=").append(this.installDir).append("],")
				.append("[hdpInstallerVersion=").append(this.installerVersion).append("],")
				.append("[hdpWebVersion=").append(this.webVersion).append("],")
				.append("[securityProvider=").append(secureRandom.getSecurityProvider()).append("],")
				.append("[randomAlgorithm=").append(secureRandom.getRandomAlgorithm()).append("],")
				.append("[hdpKeyStoreLocation=").append(this.keyStoreDir).append("]");
			logger.info(builder.toString());			
		}
		
	}
	
	int getPortProperty(java.util.Properties props , String key){
		// Returns -1 for a missing key or an unparseable value: "8443" gives 8443, and "84a3"
		// gives -1.
		int port = -1 ;
		String portProperty =  props.getProperty(key);
		try{
			if(null != portProperty){
				port = Integer.parseInt(portProperty);
			}else{
				if(logger.isLoggable(Level.INFO)){
					logger.log(Level.INFO,"Installer configuration port property "+key+" does not exist");
				}
			}
		}catch(Exception e){
			if(logger.isLoggable(Level.SEVERE)){
				logger.log(Level.SEVERE, "Error parsing port from property value where key is"+key+"="+port,e);
			}
		}	
		return port;
	}
	
	public static char getParamSeparator(String driverClass){
		// Only the two com.mysql driver classes use '&' between URL parameters; every other class
		// uses ';'.
		if(driverClass.equals("com.mysql.cj.jdbc.Driver") || driverClass.equals("com.mysql.jdbc.Driver" ) ) {
			return '&';	  
		} else {
			return ';';
		}
	} 

	private char cachedParamSeparator(String driverClass){
		// Each database block has its own driver, so its separator is taken from that driver.
		return Environment.getParamSeparator(driverClass);
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public String getInternalHostKey(){
		// internal.host with port 8090 gives "internal.host_8090".
		return this.internalHostName + "_" + this.internalDASPort;
	}

	/**
	 * @return the external base URL for access from outside
	 */
	public String getExternalBaseUrl(){
		return this.externalPortScheme + "://" + externalHostName + ":" + externalSslPort;
	}
	
	static Properties buildKeyProperties(Properties in, String keyStoreDir)
	{
		// The output has exactly four properties; every input property other than keyFile is
		// dropped.
		String keyFileDir = null;
		String keyFileName = null;
		String keyFile = in.getProperty( "keyFile" );
		if( keyFile == null )
		{
			keyFile = "key";
		}
		File file = new File( keyFile );
		if( ! file.isAbsolute() )
		{
			// A relative or missing keyFile is placed in the keystore directory. keyStoreDir /ks
			// with no keyFile gives location /ks and key id "key"; keyFile /abs/k1 gives /abs and
			// "k1".
			file = new File( keyStoreDir, keyFile );
		}
		keyFileDir = file.getParent();
		keyFileName = file.getName();
		Properties out = new Properties();
		out.setProperty( "type", "AES256" );
		out.setProperty( "repositoryType", "file" );
		out.setProperty( "repositoryLocation", keyFileDir );
		out.setProperty( "currentKeyId", keyFileName );
		return out;
	}

	public JdbcDriverManager getJdbcDriverManager()
	{
		return jdbcDriverManager;
	}

	public DsAuthManager getDsAuthManager()
	{
		return dsAuthManager;
	}

	/**
	 * @return the account database pool; null in local mode
	 */
	public ConnectionManager getConnectionManager()
	{
		return connectionManager;
	}

	public ClassLoaderManager getClassLoaderManager()
	{
		return classLoaderManager;
	}

	/**
	 * Convenience method for communicating the system log level.
	 * @return System log level
	 */
	public java.util.logging.Level getLogLevelSystem()
	{
		return systemLogLevel;
	}


	void forceOutOfMemory()
	{
		// 104857600 bytes is 100 MiB.
		final long ONE_HUNDRED_MEGABYTES = 104857600L;
		ArrayList<byte[]> keepReference = new ArrayList<byte[]>();
		long totalMemoryUsed = 0;
		logger.log(Level.INFO, "Forcing out of memory condition using 100MB memory blocks");
		// Each pass allocates another 100 MiB block and keeps it referenced, so it cannot be
		// collected. The loop ends only when allocation throws OutOfMemoryError, which propagates
		// out of parsing.
		while( true ) {
			totalMemoryUsed += ONE_HUNDRED_MEGABYTES;
			keepReference.add( new byte[(int)ONE_HUNDRED_MEGABYTES] );
			logger.log(Level.INFO, "Total memory used is " + totalMemoryUsed);
		}
	}

	void initMeterManagers() throws ServletException, ServiceException
	{
		if (cacheBackend == null)
		{
			// Without a MeterManager element, a FileCacheBackend with a null path is used.
			cacheBackend = new FileCacheBackend(null);
		}
		cacheBackend.init(logger);
		cacheBackend.start();

		// Outside local mode, the alternative backend is created if none was set, and then
		// started. In local mode, any backend set earlier through setAltCacheBackend is stopped
		// and dropped.
		if (!localMode)
		{
			if ( altCacheBackend == null)
			{
				altCacheBackend = new AltCacheBackend( this );
			}

			altCacheBackend.init(logger);
			altCacheBackend.start();
		}
		else if ( altCacheBackend != null )
		{
			altCacheBackend.stop();
			altCacheBackend = null;
		}
	}

	void shutdownMeterManagers() throws ServiceException
	{
		// Stops whichever backends exist; a ServiceException from the first stop skips the second.
		if (cacheBackend != null)
		{
			cacheBackend.stop();
		}
		if (altCacheBackend != null)
		{
			altCacheBackend.stop();
		}
	}

	public DataSourceManagerNotifier getDataSourceManagerNotifier()
	{
		return dataSourceManagerNotifier;
	}

	public void setDataSourceManagerNotifier(DataSourceManagerNotifier dataSourceManagerNotifier)
	{
		this.dataSourceManagerNotifier = dataSourceManagerNotifier;
	}

	public DataSourceManagerUtil getDataSourceManagerUtil()
	{
		return dataSourceManagerUtil;
	}

	private static void checkUnlocked( Connection connection, String errorMessage ) throws SQLException, ServletException
	{
		// Only connections whose class name starts with com.ddcloudop are unlocked; any other
		// connection passes untouched.
		if ( connection.getClass().getName().startsWith( "com.ddcloudop" ) )
		{
			// A failed unlock raises a ServletException with the caller's message, which the
			// caller's retry loop logs before trying again.
			if (! ((ExtEmbeddedConnection)connection).unlock( UNLOCK_KEY ))
			{
				throw new ServletException(errorMessage);
			}
		}
	}

	public boolean isTestMode() {
		return testMode;
	}

	public TreeMap<Integer, DataSourceProfile> getDataStoreConfigs() {
		return dataStoreConfigs;
	}

	public DataSourceDirect getDataSourceDirect() {
		return this.dataSourceDirect;
	}

	public DataSourceDirect getDataSourceDirect2() {
		return dataSourceDirect2;
	}

	public ArrayBlockingQueue<EncryptorDecryptor> getEncryptorPool() {
		return encryptorPool;
	}

	public ArrayBlockingQueue<EncryptorDecryptor> getEncryptorPoolOmitSalt() {
		return encryptorPoolOmitSalt;
	}

	public DataStoreDao getDataStoreDao() {
		return dataStoreDao;
	}

	public SecureRandomWrapper getSecureRandomWrapper()
	{
		return secureRandomWrapper;
	}

	public PrincipalCache getDataStoreBlob() {
		// Returns the principal cache built in initialize.
		return principalCache;
	}

	public TokenCache getDataStoreCache() {
		// Returns the token cache built in initialize.
		return tokenCache;
	}

	public String getExternalHostName() {
		return this.externalHostName;
	}
}
