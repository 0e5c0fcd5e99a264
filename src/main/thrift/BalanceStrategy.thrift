namespace java com.cyvofen.ns.service

// Only referenced from NamingService.thrift: its Java is the tracked BalanceStrategy.java.
enum BalanceStrategy {
	RAND = 1,
	ROUND_ROBIN = 2,
	CONSISTENT_HASHING = 3,
	SELECT_ONE = 4
}
