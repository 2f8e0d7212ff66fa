/*
 * Hands out numeric primary keys per table in blocks of STEP values, reserved in the database
 * table hb_pk_conf, which stores each table's next free value. newId takes ids from an in-memory
 * counter and, once the block is used up, reserves the next block through applyVal, which creates
 * the config table on first use. Work for a table runs under one of 32 shared locks, chosen by the
 * hash of the table name. Ids are converted to the entity's id type through that type's String
 * constructor.
 */
package commons.hibernate;

import commons.spring.ApplicationContextUtil;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.HibernateException;

@SuppressWarnings("rawtypes")
public class TablePrimaryKeyManager {

	//所有的表的 自增ID缓存对象 TableKey
	private static volatile ConcurrentHashMap<String, TableKey> tableKeyMap = new ConcurrentHashMap<String, TableKey>();
	
	//自增ID 的起始ID
	public static final int MIN_ID = 10000;
	
	//自增ID 信息表和信息字段
	static final String TABLE_NAME = "hb_pk_conf";
	static final String FIELD_TABLE_NAME = "table_name";
	static final String FIELD_NEXT_VAL = "next_val";
	
	//自增ID 信息表 : table_name | next_val
	static final String TABLE_SQL = "create table hb_pk_conf(table_name varchar(100) not null," +
			"next_val varchar(30) not null," +
			"primary key(table_name))";
	
	//自增ID 信息表做好初始化标识
	private static boolean isInit = false;
	
	//初始化需要的锁对象
	private static final Object rootLock = new Object();
	
	//自增ID 对每个表取值的锁 暂定有32把
	private static final Object[] lockArray = new Object[32];
	
	// 自增ID 每次取值的大小
	public static final int STEP = 20;
	
	static{
		//初始化每个表取值的锁对象
		for(int i=0; i<lockArray.length; i++){
			// Tables share these locks by name hash, so different tables can block each other when
			// their hashes are equal modulo 32.
			lockArray[i] = new Object();
		}
	}
	/**
	 * 自增ID 取值
	 */
	public static Serializable newId(Class<?> clz){
		return newId(TableMetaInfoManager.getTableMetaInfo(clz));
	}
	
	/**
	 * getAndIncrement lets threads take distinct ids without locking. A value at or past maxIndex
	 * means the block is used up, and the method loops because other threads may drain a fresh
	 * block before this thread gets a value from it.
	 */
	public static Serializable newId(TableMetaInfoManager.TableMetaInfo info){
		try{
			//获取表对应的 自增ID缓存对象 TableKey
			TableKey key = tableKeyMap.get(info.tableName);
			
			//如果为空 则初始化
			if (key == null){
				key = initTableKey(info.tableName);
			}
			
			//获取自增的ID
			long index = key.currentIndex.getAndIncrement();
			
			//如果自增ID大于最大
			while(index >= key.maxIndex){
				//重置新的ID段
				initMaxIndex(key, info.tableName);
				
				//递增ID
				index = key.currentIndex.getAndIncrement();
			}
			
			//根据自增ID 的类类型 返回对应是类型的ID
			return convertPrimaryKey(index, info.idClass);
		} catch(Exception ex){
			throw new HibernateException(ex);
		}
	}
	
	private static Object getTableLock(String tableName) {
		//获取表的 HashCode
		int hash = tableName.hashCode();
		
		//负数转正数
		if(hash < 0){
			// Shifts a negative hash into the non-negative range before taking the remainder.
			hash += Integer.MAX_VALUE;
		}
		
		//返回对应的锁对象
		return lockArray[hash % lockArray.length];
	}

	@SuppressWarnings("unchecked")
	private static Serializable convertPrimaryKey(long val, Class idClass){
		//先将Long 转换为字符串
		String value = val + "";
		// The id type needs a public constructor that takes a String, as Long, Integer and String
		// have. For a Long id, index 10005 becomes new Long("10005").
		try {
			//尝试获取该ID 类型的 String 类型参数的构造方法
			Constructor<?> ctor = idClass.getConstructor(String.class);
			
			//用字符串作为参数传入 返回构造类型的 对象
			return (Serializable) ctor.newInstance(value);
		} catch (Exception e) {
			throw new RuntimeException("Convert '" + value + "' to PrimaryKey for type " + idClass + " error.", e);
		}
	}

	/**
	 * 初始化自增ID 类
	 */
	private static TableKey initTableKey(String tableName){
		// Checks the map again under the lock so that only one thread builds a table's key and
		// reserves its first block.
		synchronized(getTableLock(tableName)){
			//从缓存对象获取对应的 自增ID 对象
			TableKey tk = tableKeyMap.get(tableName);
			
			//如果不为空 直接返回
			if(tk != null){
				return tk;
			}
			
			//如果为空 则进行初始化 构造对象 填充数据
			tk = new TableKey();
			initMaxIndex(tk, tableName);
			tableKeyMap.put(tableName, tk);
			
			//返回 自增ID 对象
			return tk;
		}
	}
	
	/**
	 * 初始化自增ID 类
	 */
	private static void initMaxIndex(TableKey tk, String tableName){
		synchronized(getTableLock(tableName)){
			// Returns early when another thread has already replaced the block while this one
			// waited for the lock.
			if(tk.maxIndex > 0 && tk.maxIndex > tk.currentIndex.get()){
				return;
			}
			//申请获取 新的自增ID值，在系统的配置表中
			String startVal = applyVal(tableName);
			
			//初始化当前值和最大范围
			tk.currentIndex = new AtomicLong(new Long(startVal).longValue());
			// The block runs from the reserved value up to STEP above it, exclusive, e.g. 10020 to
			// 10040.
			tk.maxIndex = tk.currentIndex.get() + STEP;
		}
	}
	
	//内部类 缓存自增ID的值
	private static class TableKey{
		//ID自增 对象
		AtomicLong currentIndex = null;
		//最大ID数值
		volatile long maxIndex = 0;
	}
	
	/**
	 * 自增ID 获取新的内存区段，此方法会更新数据库中的配置表数据
	 */
	static String applyVal(String tableName){
		// Reserves one block: reads next_val, returns it and stores it plus STEP, e.g. it reads
		// 10020 and writes 10040. A table with no row starts at MIN_ID, returning 10000 and
		// writing 10020. Each call uses a fresh connection from the Spring DataSource, which is
		// closed in finally.
		synchronized(getTableLock(tableName)){
			//定义一个连接状态对象
			Connection conn = null;
			
			try {
				//从spring容器中的获取DataSource对象
				conn = ApplicationContextUtil.getDataSource().getConnection();
				
				//如果标识还为初始化
				if(!isInit){
					//初始化配置表 设置isInit 标识
					initConfTable(conn);
				}
				
				//查询自增ID 信息配置表中对应的字段
				PreparedStatement query = conn.prepareStatement("select " + FIELD_NEXT_VAL +" from " + TABLE_NAME + " where " + FIELD_TABLE_NAME + "=?");
				query.setString(1, tableName);
				ResultSet rs = query.executeQuery();
				//定义业务返回类型
				String nextVal = null;
				if(rs.next()){
					//存在该表配置信息 则递增值
					nextVal = rs.getObject(FIELD_NEXT_VAL).toString();
					
					//更新系统配置表的 下一个ID取值的起始位置 递增STEP的值
					PreparedStatement update = conn.prepareStatement("update " + TABLE_NAME + " set " + FIELD_NEXT_VAL + "=? where " + FIELD_TABLE_NAME + "=?");
					update.setString(1, String.valueOf(new Long(nextVal).longValue() + STEP));
					update.setString(2, tableName);
					update.executeUpdate();
				} else {
					//不存在该表的配置信息 则从 1W开始取值 STEP的数值范围
					nextVal = MIN_ID + "";
					
					//初始化配置表中该表的下一个取值的位置
					PreparedStatement insert = conn.prepareStatement("insert into " + TABLE_NAME + "(" + FIELD_TABLE_NAME + "," + FIELD_NEXT_VAL + ") values(?,?)");
					insert.setString(1, tableName);
					insert.setString(2, String.valueOf(new Long(nextVal).longValue() + STEP));
					insert.executeUpdate();
				}
				
				//返回当前取值的起始位置
				return nextVal;
			} catch (SQLException e) {
				throw new HibernateException(e);
			} finally {
				//最终关闭数据库连接
				try {
					if(conn != null){
						conn.close();
					}
				} catch (SQLException e) {
					throw new HibernateException(e);
				}
			}
		}
	}
	
	private static void initConfTable(Connection conn)throws SQLException{
		synchronized(rootLock){
			if(isInit){
				return;
			}
			
			try{
				//查询自增ID 配置表是否存在
				conn.createStatement().executeQuery("select max(" + FIELD_NEXT_VAL + ") from " + TABLE_NAME);
				// A successful select shows that the config table exists. Any failure is taken to
				// mean it is missing, and the table is then created.
				isInit = true;
			} catch(Exception ex){
				//如果自增ID 配置表 不存在则创建配置表
				conn.createStatement().executeUpdate(TABLE_SQL);
				isInit = true;
			}
		}
	}

}
