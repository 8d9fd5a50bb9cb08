/*
 * Runs MailSender's three public methods against live HO and HD databases and checks both the
 * returned JSON and the rows left behind. Helpers seed addr_book, then read mail and mail_to back
 * through raw JDBC statements on a MyBatis session. Each test adds System.nanoTime() to its title,
 * so its rows are told apart from earlier runs.
 */
package com.obtatec.gnif.mail.biz.base;

import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.session.SqlSession;
import org.junit.Test;

import com.obtatec.gnif.mail.biz.util.MyBatisUtil;

/**
 * MailSender测试，使用scripts/db.sh建立的本机PostgreSQL（HO与HD）
 */
public class MailSenderTest {

	private static final String SAVED = "{\"success\":true,\"msg\":\"保存成功！\"}";

	@Test
	public void sendByUsrIdWritesOneRecipientPerUserByStatus() throws Exception {
		// Seeds 9101 active with an address, 9102 with status 0, and 9103 active with a null
		// address; the upsert lets reruns overwrite them.
		addrBook("HO", 9101, "active9101@example.com", 1, 9102,
				"left9102@example.com", 0, 9103, null, 1);
		String title = "usrId" + System.nanoTime();
		assertEquals(SAVED,
				MailSender.sendByUsrId("9101,x9,9102, 9103", title, "正文", 0));
		// Rows sort by user ID: 202 marks the user whose address-book status is 0, and 201 the
		// null address, whose mail_addr holds fixed text.
		assertEquals(Arrays.asList("9101|active9101@example.com|0|null",
				"9102|left9102@example.com|202|收件人已离职！",
				"9103|邮件地址为空|201|邮箱地址不存在！"), recipients("HO", title));
		// 没有数字ID：邮件只写入HO一次，没有收件人
		assertEquals(SAVED, MailSender.sendByUsrId("x9", title + "x", "正文", 0));
		// Count 1 in HO and 0 in HD show the mail row went to HO only.
		assertEquals(Arrays.asList("1", "0"), Arrays.asList(count("HO", title
				+ "x"), count("HD", title + "x")));
	}

	@Test
	public void sendByAddressMatchesAddressesWhateverTheirCase()
			throws Exception {
		addrBook("HO", 9201, "Mixed.Case9201@Example.com", 1, 9202,
				"other9202@example.com", 1, 9203, "o'neil9203@example.com", 1);
		String title = "address" + System.nanoTime();
		// The type is null here and the call still saves.
		assertEquals(SAVED, MailSender.sendByAddress(
				"mixed.case9201@EXAMPLE.COM,O'Neil9203@example.com", title,
				"正文", null));
		// Each stored address keeps the address book's spelling, not the case given in the call;
		// 9202 was not asked for and gets no row.
		assertEquals(Arrays.asList("9201|Mixed.Case9201@Example.com|0|null",
				"9203|o'neil9203@example.com|0|null"), recipients("HO", title));
	}

	@Test
	public void saveAddressOnlyDropsDuplicatesAndMalformedAddresses()
			throws Exception {
		String title = "only" + System.nanoTime();
		assertEquals(SAVED, MailSender.saveAddressOnly(
				"a9301@example.com,A9301@EXAMPLE.COM,,not-an-address,b9301@example.org",
				title, "正文", 0));
		// The upper-case repeat of a9301, the empty item and the token without @ give no rows;
		// each kept address gets user ID -1.
		assertEquals(Arrays.asList("-1|a9301@example.com|0|null",
				"-1|b9301@example.org|0|null"), recipients("HO", title));
	}

	@Test
	public void savesToLocalDatabaseWhenHeadOfficeFails() throws Exception {
		addrBook("HO", 9401, "ho9401@example.com", 1);
		addrBook("HD", 9401, "hd9401@example.com", 1);
		String title = "local" + System.nanoTime();
		// HO的邮件主表已写入后失败：HO回滚，连接归还
		sql("HO", "ALTER TABLE mail_to RENAME TO mail_to_away");
		try {
			assertEquals(SAVED, MailSender.sendByUsrId("9401", title, "正文", 0));
		} finally {
			sql("HO", "ALTER TABLE mail_to_away RENAME TO mail_to");
		}
		// The address is HD's own entry for 9401, which shows the recipients were looked up in HD.
		assertEquals(Arrays.asList("9401|hd9401@example.com|0|null"),
				recipients("HD", title));
		assertEquals("0", count("HO", title));
		SqlSession session = MyBatisUtil.getSqlSession(true, "HO");
		session.close();
		// The fresh session returns its connection on close, so zero active connections means the
		// failed HO attempt left none open.
		assertEquals(0, ((PooledDataSource) session.getConfiguration()
				.getEnvironment().getDataSource()).getPoolState()
				.getActiveConnectionCount());
	}

	@Test
	public void rejectsEmptyFieldsAndTypesOtherThanZero() {
		// A single space counts as empty, and type 1 is refused.
		assertEquals("{\"success\":false,\"msg\":\"用户ID字段不能为空！\"}",
				MailSender.sendByUsrId(" ", "主题", "正文", 0));
		assertEquals("{\"success\":false,\"msg\":\"邮件类型只能为0！\"}",
				MailSender.sendByUsrId("9101", "主题", "正文", 1));
		assertEquals("{\"success\":false,\"msg\":\"邮件主题不能为空！\"}",
				MailSender.sendByAddress("a@example.com", null, "正文", 0));
		assertEquals("{\"success\":false,\"msg\":\"用户邮箱地址字段不能为空！\"}",
				MailSender.saveAddressOnly("", "主题", "正文", 0));
		assertEquals("{\"success\":false,\"msg\":\"邮件内容不能为空！\"}",
				MailSender.saveAddressOnly("a@example.com", "主题", " ", 0));
	}

	/**
	 * 写入通讯录，每三个参数为一行：用户ID、邮箱地址、状态
	 */
	private static void addrBook(String env, Object... rows) throws Exception {
		// Steps by three, so a rows length not divisible by three throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < rows.length; i += 3) {
			sql(env, "INSERT INTO addr_book (user_id, mail_addr, status) VALUES (?, ?, ?)"
					+ " ON CONFLICT (user_id) DO UPDATE SET mail_addr = EXCLUDED.mail_addr,"
					+ " status = EXCLUDED.status", rows[i], rows[i + 1],
					rows[i + 2]);
		}
	}

	/**
	 * 读出标题为title的邮件的收件人：用户ID|邮箱地址|状态|备注
	 */
	private static List<String> recipients(String env, String title)
			throws Exception {
		return sql(env, "SELECT t.user_id, t.mail_addr, t.status, t.remark"
				+ " FROM mail_to t JOIN mail m ON m.mail_id = t.mail_id"
				+ " WHERE m.title = ? ORDER BY t.user_id, t.mail_addr", title);
	}

	/**
	 * 标题为title的邮件条数
	 */
	private static String count(String env, String title) throws Exception {
		// A count query always yields one row, so get(0) is its value.
		return sql(env, "SELECT count(*) FROM mail WHERE title = ?", title)
				.get(0);
	}

	private static List<String> sql(String env, String statement,
			Object... params) throws Exception {
		SqlSession session = MyBatisUtil.getSqlSession(true, env);
		try {
			// Runs the text directly on the session's JDBC connection without mappers; with
			// autoCommit true, each statement is committed at once.
			PreparedStatement ps = session.getConnection().prepareStatement(
					statement);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			List<String> rows = new ArrayList<String>();
			// execute returns true only when there is a result set, so INSERT and ALTER return an
			// empty list.
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				while (rs.next()) {
					// Columns are joined with |, and getString gives null for SQL NULL, which the
					// concatenation turns into the text null that the expected strings use.
					String row = rs.getString(1);
					for (int c = 2; c <= rs.getMetaData().getColumnCount(); c++) {
						row += "|" + rs.getString(c);
					}
					rows.add(row);
				}
			}
			return rows;
		} finally {
			session.close();
		}
	}

}
