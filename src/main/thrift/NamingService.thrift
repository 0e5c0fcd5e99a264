namespace java com.cyvofen.ns.service

include "BalanceStrategy.thrift"

struct Node {
	1: string ip,
	2: i32 port,
	3: optional string version,
	4: optional string path,
	5: optional i64 startTime
}

struct ServiceInfo {
	1: BalanceStrategy.BalanceStrategy bs,
	2: list<Node> nodes
}

service NamingService {
	i32 regist(1: string serviceName, 2: Node node, 3: BalanceStrategy.BalanceStrategy bs),
	i32 unregist(1: string serviceName, 2: Node node),
	ServiceInfo get(1: string serviceName)
}
