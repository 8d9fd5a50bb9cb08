/*
 * Chooses a MailSender method by the first argument, then passes the list, title and body with
 * type 0 and prints the returned string.
 */
import com.obtatec.gnif.mail.biz.base.MailSender;

/**
 * 示例：用命令行给出的方式保存一封邮件，打印返回的JSON
 * 
 * 用法：SendMail sendByUsrId|sendByAddress|saveAddressOnly 列表 标题 内容
 */
public class SendMail {

	public static void main(String[] args) {
		String answer;
		if ("sendByUsrId".equals(args[0])) {
			answer = MailSender.sendByUsrId(args[1], args[2], args[3], 0);
		} else if ("sendByAddress".equals(args[0])) {
			answer = MailSender.sendByAddress(args[1], args[2], args[3], 0);
		} else {
			// Any first argument other than the two names above falls through to saveAddressOnly,
			// so a mistyped mode still saves a mail.
			answer = MailSender.saveAddressOnly(args[1], args[2], args[3], 0);
		}
		System.out.println(answer);
	}

}
