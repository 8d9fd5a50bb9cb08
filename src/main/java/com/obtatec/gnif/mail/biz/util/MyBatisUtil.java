/*
 * Builds at most one SqlSessionFactory per environment name in mybatis-config.xml and opens
 * sessions from it. The method is synchronized, so the check-then-put on the shared HashMap runs
 * for one caller at a time. Callers own each returned session and must close it.
 */
package com.obtatec.gnif.mail.biz.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * MyBatis工具类：每个数据源（mybatis-config.xml中的environment）一个SqlSessionFactory
 */
public class MyBatisUtil {

	/** 已建立的SqlSessionFactory，按数据源名称保存 */
	private static final Map<String, SqlSessionFactory> factories = new HashMap<String, SqlSessionFactory>();

	/**
	 * 功能：打开指定数据源的SqlSession
	 * 
	 * @param autoCommit
	 *            是否自动提交
	 * @param dataSourceType
	 *            数据源名称（HO：总部数据库，HD：本地数据库）
	 * @return SqlSession
	 * @throws IOException
	 *             读取MyBatis配置失败
	 */
	public static synchronized SqlSession getSqlSession(boolean autoCommit,
			String dataSourceType) throws IOException {
		SqlSessionFactory factory = factories.get(dataSourceType);
		if (factory == null) {
			InputStream in = Resources.getResourceAsStream("mybatis-config.xml");
			try {
				factory = new SqlSessionFactoryBuilder().build(in,
						dataSourceType);
			} finally {
				// Closing in finally frees the stream even when build throws; a failed build puts
				// nothing in the map, so the next call tries again.
				in.close();
			}
			factories.put(dataSourceType, factory);
		}
		return factory.openSession(autoCommit);
	}

}
