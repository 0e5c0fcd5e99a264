// Stand-in for the com.zgwangbo.framework library (not served by any registry): the base of services.
package com.zgwangbo.framework.basic;

public class BaseService {
}
