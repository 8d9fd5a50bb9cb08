/*
 * Records outgoing mail in a database instead of delivering it. Each public method checks its
 * recipients, title and content, builds a Mail header with createMail, inserts it, inserts one
 * recipient row per recipient, and commits. The whole sequence is first run on a session for data
 * source "HO". If anything in that block throws, the sequence is repeated from the start on "HD",
 * and failure is reported only when both attempts throw. sendByUsrId and sendByAddress look
 * recipients up through AddrBook queries, while saveAddressOnly builds recipient rows straight
 * from the given addresses. Every outcome is returned as a hand-built JSON string with success and
 * msg keys.
 */
package com.obtatec.gnif.mail.biz.base;

import com.obtatec.gnif.mail.biz.model.AddrBook;
import com.obtatec.gnif.mail.biz.model.Mail;
import com.obtatec.gnif.mail.biz.util.MyBatisUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.session.SqlSession;

/**
 * 写邮件模块
 */
public class MailSender {

	/**
	 * 功能：根据收件人用户id 写邮件
	 * 
	 * @param userList
	 *            收件人用户列表（id之间用英文逗号分开，没有空格）
	 * @param title
	 *            邮件标题
	 * @param content
	 *            邮件内容
	 * @param toType
	 *            邮件类型（只能为0）
	 * @return 返回JSON格式的String字符串
	 */
	public static String sendByUsrId(String userList, String title,
			String content, Integer toType) {
		System.out.println("开始写邮件");
		// 返回的消息提示内容
		String msgStr = null;
		// 数据验证
		if (userList == null || userList.trim().isEmpty()) {
			msgStr = "{\"success\":false,\"msg\":\"用户ID字段不能为空！\"}";
			return msgStr;
		}
		if (title == null || title.trim().isEmpty()) {
			msgStr = "{\"success\":false,\"msg\":\"邮件主题不能为空！\"}";
			return msgStr;
		}
		if (content == null || content.trim().isEmpty()) {
			msgStr = "{\"success\":false,\"msg\":\"邮件内容不能为空！\"}";
			return msgStr;
		}
		// A null toType is accepted the same as 0. Any other value skips all database work and
		// falls through to the type error at the end of the method.
		if (toType == null || toType == 0) {
			System.out.println("数据验证通过");
			// 调用保存公共方法
			Mail mail = createMail(1, "noreply@mailer.example", title,
					content, null);
			// These are mapped statement ids handed to SqlSession.insert and selectList. The same
			// three ids are reused unchanged by the HD retry below.
			String mailStatement = "com.obtatec.gnif.mail.integration.dao.WriteMailDao.insert";
			String usrListStatement = "com.obtatec.gnif.mail.integration.dao.AddrBookDao.queryByUsrIdList";
			String mailToStatement = "com.obtatec.gnif.mail.integration.dao.WriteMailToDao.insert";

			// Any exception inside this block goes to the catch below, whether from the header
			// insert, the lookup or a recipient insert. The catch then reruns the whole sequence
			// on "HD".
			try (SqlSession sqlSession = MyBatisUtil.getSqlSession(false,
					"HO")) {

				// 保存邮件主表（数据库）
				sqlSession.insert(mailStatement, mail);
				System.out.println("mailID:" + mail.getMailId());
				Map<String, String> map = new HashMap<String, String>();
				// Only entries that are all digits after trimming are kept. For example, " 12,
				// ab,7" splits into " 12", " ab" and "7", which builds "12,7,". The trailing comma
				// is cut further down to give "12,7". If no entry is numeric, the lookup receives
				// an empty string.
				String[] sourceStrArray = userList.split(",");
				String listUsrId = "";
				for (int i = 0; i < sourceStrArray.length; i++) {
					System.out.println(sourceStrArray[i]);
					boolean result = sourceStrArray[i].trim().matches(
							"[0-9]+");
					System.out.println(result);
					if (result) {
						if (i < sourceStrArray.length) {
							boolean flag = sourceStrArray[i].trim().equals("");
							if (!flag) {
								listUsrId += sourceStrArray[i].trim() + ",";
							}
						}
					}
				}
				System.out.println("userList:" + listUsrId);
				if (listUsrId.length() > 0) {
					listUsrId = listUsrId.substring(0, listUsrId.length() - 1);
				}
				map.put("usrList", listUsrId);
				// 根据用户ID查询邮箱地址
				List<AddrBook> all = sqlSession.selectList(usrListStatement,
						map);
				// 批量生成mailTo表数据
				if (all != null && all.size() > 0) {
					// Status mapping for each looked-up row: if the address is present and the
					// stored status is 0, the row becomes 202 with a resigned remark. If the
					// address is present with any other status, the row becomes 0. If the address
					// is null or empty, the row becomes 201, and placeholder text is written into
					// the address field.
					for (AddrBook addrBook : all) {
						if (addrBook.getMailAddr() != null
								&& !addrBook.getMailAddr().equals("")) {
							if (addrBook.getStatus() == 0) {
								addrBook.setStatus(202);
								addrBook.setRemark("收件人已离职！");
							} else {
								addrBook.setStatus(0);
							}

						} else {
							System.out.println("进入异常邮箱保存");
							addrBook.setStatus(201);
							addrBook.setRemark("邮箱地址不存在！");
							addrBook.setMailAddr("邮件地址为空");
						}
						addrBook.setMailId(mail.getMailId());
						System.out.println(addrBook.getToType() + ":"
								+ addrBook.getUserId() + ":" + mail.getMailId()
								+ ":" + addrBook.getMailAddr());
						// Validation only lets null or 0 through, so every recipient row is stored
						// with toType 0.
						if (toType != null) {
							addrBook.setToType(toType);
						} else {
							addrBook.setToType(0);
						}
						addrBook.setSumCount(0);
						sqlSession.insert(mailToStatement, addrBook);
					}
				}
				// The commit comes only after every recipient row is inserted. An exception before
				// this point sends control to the HD retry.
				sqlSession.commit();

			} catch (Exception e) {
				// The retry inserts the same Mail object again, then repeats the parsing, lookup
				// and row mapping exactly as in the HO block.
				e.printStackTrace();
				// 如果与HO联接不上，本地写一份;dataSourceType=HD
				try (SqlSession sqlSession = MyBatisUtil.getSqlSession(false,
						"HD")) {
					// 保存邮件主表（本地数据库）
					sqlSession.insert(mailStatement, mail);
					System.out.println("mailID:" + mail.getMailId());
					Map<String, String> map = new HashMap<String, String>();
					String[] sourceStrArray = userList.split(",");
					String listUsrId = "";
					for (int i = 0; i < sourceStrArray.length; i++) {
						boolean result = sourceStrArray[i].trim().matches(
								"[0-9]+");
						if (result) {
							if (i < sourceStrArray.length) {
								boolean flag = sourceStrArray[i].trim().equals(
										"");
								if (!flag) {
									listUsrId += sourceStrArray[i].trim() + ",";
								}
							}
						}
					}
					System.out.println(listUsrId);
					if (listUsrId.length() > 0) {
						listUsrId = listUsrId.substring(0, listUsrId.length() - 1);
					}
					map.put("usrList", listUsrId);
					// 根据用户ID查询邮箱地址
					List<AddrBook> all = sqlSession.selectList(
							usrListStatement, map);
					// 批量生成mailTo表数据
					if (all != null && all.size() > 0) {
						for (AddrBook addrBook : all) {
							if (addrBook.getMailAddr() != null
									&& !addrBook.getMailAddr().equals("")) {
								if (addrBook.getStatus() == 0) {
									addrBook.setStatus(202);
									addrBook.setRemark("收件人已离职！");
								} else {
									addrBook.setStatus(0);
								}

							} else {
								System.out.println("进入异常邮箱保存");
								addrBook.setStatus(201);
								addrBook.setRemark("邮箱地址不存在！");
								addrBook.setMailAddr("邮件地址为空");
							}
							addrBook.setMailId(mail.getMailId());
							System.out.println(addrBook.getToType() + ":"
									+ addrBook.getUserId() + ":"
									+ mail.getMailId() + ":"
									+ addrBook.getMailAddr());
							if (toType != null) {
								addrBook.setToType(toType);
							} else {
								addrBook.setToType(0);
							}
							addrBook.setSumCount(0);
							sqlSession.insert(mailToStatement, addrBook);
						}
					}
					sqlSession.commit();
				} catch (Exception ee) {
					// 如果HO和本地数据库都不通，则返回
					ee.printStackTrace();
					// This point is reached only when both the HO and the HD attempts have thrown.
					msgStr = "{\"success\":false,\"msg\":\"保存失败！\"}";
					return msgStr;
				}
			}
			// Success is reported when either attempt committed, even if the lookup returned no
			// rows and no recipient rows were written.
			msgStr = "{\"success\":true,\"msg\":\"保存成功！\"}";
			return msgStr;

		}
		// Reached only for a toType other than null or 0.
		msgStr = "{\"success\":false,\"msg\":\"邮件类型只能为0！\"}";
		return msgStr;

	}

	/**
	 * 功能：根据收件人邮箱地址 写邮件
	 * 
	 * @param addressList
	 *            邮箱地址列表（邮箱地址之间用英文逗号分开，没有空格）
	 * @param title
	 *            邮件标题
	 * @param content
	 *            邮件内容
	 * @param toType
	 *            邮件类型（只能为0）
	 * @return 返回JSON格式的String字符串
	 */
	public static String sendByAddress(String addressList, String title,
			String content, Integer toType) {
		// 返回的消息提示内容
		String msgStr = null;
		// 数据验证
		if (addressList == null || addressList.trim().isEmpty()) {
			msgStr = "{\"success\":false,\"msg\":\"用户邮箱地址字段不能为空！\"}";
			return msgStr;
		}
		if (title == null || title.trim().isEmpty()) {
			msgStr = "{\"success\":false,\"msg\":\"邮件主题不能为空！\"}";
			return msgStr;
		}
		if (content == null || content.trim().isEmpty()) {
			msgStr = "{\"success\":false,\"msg\":\"邮件内容不能为空！\"}";
			return msgStr;
		}
		// Prints whether a toType was passed at all; it does not check that value.
		System.out.println(toType != null);
		if (toType == null || toType == 0) {
			// 调用保存公共方法
			Mail mail = createMail(1, "noreply@mailer.example", title,
					content, null);
			String mailStatement = "com.obtatec.gnif.mail.integration.dao.WriteMailDao.insert";
			String addressStatement = "com.obtatec.gnif.mail.integration.dao.AddrBookDao.queryByAddress";
			String mailToStatement = "com.obtatec.gnif.mail.integration.dao.WriteMailToDao.insert";
			try (SqlSession sqlSession = MyBatisUtil.getSqlSession(false,
					"HO")) {

				// 保存邮件主表（数据库）
				sqlSession.insert(mailStatement, mail);
				System.out.println("mailID:" + mail.getMailId());
				// 获得收件人邮箱地址

				Map<String, String> map = new HashMap<String, String>();
				String[] sourceStrArray = addressList.split(",");
				String addressListStr = "";
				for (int i = 0; i < sourceStrArray.length; i++) {

					boolean flag = sourceStrArray[i].trim().equals("");
					if (!flag) {
						addressListStr += quoteLiteral(sourceStrArray[i]
								.toUpperCase().trim()) + ",";

					}
				}
				if (addressListStr.length() > 0) {
					addressListStr = addressListStr.substring(0,
							addressListStr.length() - 1);
				}
				// The whole quoted list goes to the address lookup as a single string under the
				// key addressList.
				map.put("addressList", addressListStr);
				System.out.println(addressListStr);
				// 根据邮箱地址查询邮箱地址
				List<AddrBook> all = sqlSession.selectList(addressStatement,
						map);
				System.out.println(all.size());
				// 批量生成mailTo表数据
				if (all != null && all.size() > 0) {
					// Same status mapping as in sendByUsrId: 202 when the stored status is 0, 0
					// for any other status, and 201 when the address is missing.
					for (AddrBook addrBook : all) {
						if (addrBook.getMailAddr() != null
								&& !addrBook.getMailAddr().equals("")) {
							if (addrBook.getStatus() == 0) {
								addrBook.setStatus(202);
								addrBook.setRemark("收件人已离职！");
							} else {
								addrBook.setStatus(0);
							}

						} else {
							addrBook.setStatus(201);
							addrBook.setRemark("邮箱地址不存在！");
							addrBook.setMailAddr("邮件地址为空");
						}
						addrBook.setMailId(mail.getMailId());
						System.out.println(addrBook.getToType() + ":"
								+ addrBook.getUserId() + ":" + mail.getMailId()
								+ ":" + addrBook.getMailAddr());
						if (toType != null) {
							addrBook.setToType(toType);
						} else {
							addrBook.setToType(0);
						}
						addrBook.setSumCount(0);
						sqlSession.insert(mailToStatement, addrBook);
					}

				}
				sqlSession.commit();

			} catch (Exception e) {
				e.printStackTrace();
				// The HD retry repeats the quoting, lookup and row mapping of the HO block. It
				// reuses the same Mail object and the original addressList.
				System.out.println("进入异常数据库保存");
				// 如果与HO联接不上，本地写一份;dataSourceType=HD
				try (SqlSession sqlSession = MyBatisUtil.getSqlSession(false,
						"HD")) {
					// 保存主表(数据库)
					sqlSession.insert(mailStatement, mail);
					// 获得收件人邮箱地址
					Map<String, String> map = new HashMap<String, String>();
					String[] sourceStrArray = addressList.split(",");
					String addressListStr = "";
					for (int i = 0; i < sourceStrArray.length; i++) {

						boolean flag = sourceStrArray[i].trim().equals("");
						if (!flag) {
							addressListStr += quoteLiteral(sourceStrArray[i]
									.toUpperCase().trim()) + ",";

						}

					}
					if (addressListStr.length() > 0) {
						addressListStr = addressListStr.substring(0,
								addressListStr.length() - 1);
					}
					map.put("addressList", addressListStr);
					System.out.println("mailID:" + mail.getMailId());
					System.out.println("主表保存成功");
					// 根据邮箱地址查询邮箱地址
					List<AddrBook> all = sqlSession.selectList(addressStatement,
							map);
					// 批量生成mailTo表数据
					if (all != null && all.size() > 0) {
						for (AddrBook addrBook : all) {
							if (addrBook.getMailAddr() != null
									&& !addrBook.getMailAddr().equals("")) {
								if (addrBook.getStatus() == 0) {
									addrBook.setStatus(202);
									addrBook.setRemark("收件人已离职！");
								} else {
									addrBook.setStatus(0);
								}

							} else {
								addrBook.setStatus(201);
								addrBook.setRemark("邮箱地址不存在！");
								addrBook.setMailAddr("邮件地址为空");
							}
							addrBook.setMailId(mail.getMailId());
							System.out.println(addrBook.getToType() + ":"
									+ addrBook.getUserId() + ":"
									+ mail.getMailId() + ":"
									+ addrBook.getMailAddr());
							if (toType != null) {
								addrBook.setToType(toType);
							} else {
								addrBook.setToType(0);
							}
							addrBook.setSumCount(0);
							sqlSession.insert(mailToStatement, addrBook);
						}

					}
					sqlSession.commit();
				} catch (Exception ee) {
					// 如果HO和本地数据库都不通，则返回
					ee.printStackTrace();
					msgStr = "{\"success\":false,\"msg\":\"保存失败！\"}";
					return msgStr;
				}
			}
			// As in sendByUsrId, success only means one of the two commits went through.
			msgStr = "{\"success\":true,\"msg\":\"保存成功！\"}";
			return msgStr;

		}
		msgStr = "{\"success\":false,\"msg\":\"邮件类型只能为0！\"}";
		return msgStr;
	}

	/**
	 * 功能：根据邮箱地址保存邮件，收件人直接取自地址列表（去重并校验格式，不查询通讯录）
	 * 
	 * @param addressList
	 *            邮箱地址列表（邮箱地址之间用英文逗号分开，没有空格）
	 * @param title
	 *            邮件标题
	 * @param content
	 *            邮件内容
	 * @param toType
	 *            邮件类型（只能为0）
	 * @return 返回JSON格式的String字符串
	 */
	public static String saveAddressOnly(String addressList, String title,
			String content, Integer toType) {
		// 返回的消息提示内容
		String msgStr = null;
		// 数据验证
		if (addressList == null || addressList.trim().isEmpty()) {
			msgStr = "{\"success\":false,\"msg\":\"用户邮箱地址字段不能为空！\"}";
			return msgStr;
		}
		if (title == null || title.trim().isEmpty()) {
			msgStr = "{\"success\":false,\"msg\":\"邮件主题不能为空！\"}";
			return msgStr;
		}
		if (content == null || content.trim().isEmpty()) {
			msgStr = "{\"success\":false,\"msg\":\"邮件内容不能为空！\"}";
			return msgStr;
		}
		System.out.println(toType != null);
		// As in the other methods, only null or 0 passes. This method does not read toType again
		// after this check.
		if (toType == null || toType == 0) {
			// 调用保存公共方法
			Mail mail = createMail(1, "noreply@mailer.example", title,
					content, null);
			String mailStatement = "com.obtatec.gnif.mail.integration.dao.WriteMailDao.insert";
			String mailToStatement = "com.obtatec.gnif.mail.integration.dao.WriteMailToDao.insert";
			try (SqlSession sqlSession = MyBatisUtil.getSqlSession(false,
					"HO")) {

				// 保存邮件主表（数据库）
				sqlSession.insert(mailStatement, mail);
				System.out.println("mailID:" + mail.getMailId());
				// 获得收件人邮箱地址

				String[] sourceStrArray = addressList.split(",");
				List<String> listAddress = new ArrayList<String>();
				Pattern pattern = Pattern
						.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
				for (int i = 0; i < sourceStrArray.length; i++) {
					boolean flag = sourceStrArray[i].trim().equals("");
					if (!flag) {
						String address = sourceStrArray[i].trim();
						boolean duplicateFlag = false;
						for (String addr : listAddress) {
							if (addr.toLowerCase().equals(
									address.toLowerCase())) {
								duplicateFlag = true;
							}
						}
						if (!duplicateFlag) {
							Matcher matcher = pattern.matcher(address);
							if (matcher.matches()) {
								listAddress.add(address);
							}
						}

					}
				}

				// 批量生成mailTo表数据
				for (String address : listAddress) {
					System.out.println("address:" + address);
					// These rows are built locally, with no address book lookup. Each one gets
					// user id -1, status 0, count 0 and toType 0.
					AddrBook addrBook = new AddrBook();
					addrBook.setMailId(mail.getMailId());
					addrBook.setUserId(-1);
					addrBook.setMailAddr(address);
					addrBook.setStatus(0);
					addrBook.setSumCount(0);
					addrBook.setToType(0);
					sqlSession.insert(mailToStatement, addrBook);
				}
				// If the list is empty, because every entry was blank, a duplicate or malformed,
				// only the header is committed and success is still returned.
				sqlSession.commit();

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("进入异常数据库保存");
				// 如果与HO联接不上，本地写一份;dataSourceType=HD
				try (SqlSession sqlSession = MyBatisUtil.getSqlSession(false,
						"HD")) {
					// 保存主表(本地数据库)
					sqlSession.insert(mailStatement, mail);
					// 获得收件人邮箱地址
					String[] sourceStrArray = addressList.split(",");
					// The HD retry rebuilds the list from the raw input with the same pattern and
					// deduplication, so it yields the same addresses as the HO attempt.
					List<String> listAddress = new ArrayList<String>();
					Pattern pattern = Pattern
							.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
					for (int i = 0; i < sourceStrArray.length; i++) {
						boolean flag = sourceStrArray[i].trim().equals("");
						if (!flag) {
							String address = sourceStrArray[i].trim();
							boolean duplicateFlag = false;
							for (String addr : listAddress) {
								if (addr.toLowerCase().equals(
										address.toLowerCase())) {
									duplicateFlag = true;
								}
							}
							if (!duplicateFlag) {
								Matcher matcher = pattern.matcher(address);
								if (matcher.matches()) {
									listAddress.add(address);
								}
							}
						}
					}
					// 批量生成mailTo表数据(本地数据库)
					for (String address : listAddress) {
						System.out.println("address:" + address);
						AddrBook addrBook = new AddrBook();
						addrBook.setMailId(mail.getMailId());
						addrBook.setUserId(-1);
						addrBook.setMailAddr(address);
						addrBook.setStatus(0);
						addrBook.setSumCount(0);
						addrBook.setToType(0);
						sqlSession.insert(mailToStatement, addrBook);
					}
					// This commit is the last chance to save; if anything here throws, the catch
					// below returns the failure JSON.
					sqlSession.commit();
				} catch (Exception ee) {
					// 如果HO和本地数据库都不通，则返回
					ee.printStackTrace();
					msgStr = "{\"success\":false,\"msg\":\"保存失败！\"}";
					return msgStr;
				}
			}
			msgStr = "{\"success\":true,\"msg\":\"保存成功！\"}";
			return msgStr;

		}
		msgStr = "{\"success\":false,\"msg\":\"邮件类型只能为0！\"}";
		return msgStr;
	}

	/**
	 * Wraps the value in single quotes and doubles any single quote inside it, so O'Neil becomes
	 * 'O''Neil'. sendByAddress quotes each address this way before joining them.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Builds an unsaved header. The given userID is used as sender, creator and last updater, the
	 * status is 0, and accept takes mailAddr, which every caller in this class passes as null.
	 */
	private static Mail createMail(int userID, String sender, String title,
			String content, String mailAddr) {
		Mail mail = new Mail();
		mail.setSenderId(userID);
		mail.setSender(sender);
		mail.setAccept(mailAddr);
		// Each of the three timestamps calls new Date() separately, so they can differ by a few
		// milliseconds.
		mail.setMailDate(new Date());
		mail.setCreateBy(userID);
		mail.setCreateDate(new Date());
		mail.setLastUpd(userID);
		mail.setLastUpdDate(new Date());
		mail.setStatus(0);
		mail.setTitle(title);
		mail.setMailText(content);
		return mail;
	}

}
