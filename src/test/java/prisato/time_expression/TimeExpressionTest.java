package prisato.time_expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import flux.Cron;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * Relative and cron-style time expressions evaluated through the engine helper, forward and
 * backward from Saturday 2026-12-12 12:40.
 */
public class TimeExpressionTest {

	private final TimeZone zone = TimeZone.getDefault();

	private final EngineHelper helper = Factory.makeInstance().makeEngineHelper();

	private final Date start = date(2026, 12, 12, 12, 40);

	private static Date date(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute);
		return calendar.getTime();
	}

	private Date next(String timeExpression, Date from) throws EngineException {
		return helper.applyTimeExpression(from, timeExpression, null, zone);
	}

	@Test
	public void relativeExpressions() throws EngineException {
		assertEquals(new Date(start.getTime() + 1000), next("+1s", start));
		assertEquals(date(2026, 12, 12, 14, 40), next("+2H", start));
		assertEquals(date(2026, 12, 14, 12, 40), next(">mon", start));
		assertEquals(date(2026, 12, 11, 12, 40), next("-1d", start));
		// a conditional: on a Saturday go back to Friday, otherwise stay
		assertEquals(date(2026, 12, 11, 12, 40), next("?sat{<fri}{}", start));
		assertEquals(date(2026, 12, 14, 12, 40), next("+2d?sat{<fri}{}", start));
		assertThrows(EngineException.class, () -> next("+1x", start));
	}

	@Test
	public void cronExpressionsForward() throws EngineException {
		// millisecond second minute hour day-of-month month day-of-week ...
		assertEquals(date(2026, 12, 14, 12, 0), next("0 0 0 12 * * MON-FRI", start));
		assertEquals(date(2026, 12, 12, 12, 45), next("0 0 */15", start));
		assertEquals(date(2026, 12, 15, 8, 0), next("0 0 0 8-9 1,15", start));
		assertEquals(date(2026, 12, 31, 0, 0), next("0 0 0 0 $", start));
		assertEquals(date(2026, 12, 14, 8, 0), next("0 0 0 (8 | 17) * * MON", date(2026, 12, 12, 18, 0)));
		assertEquals(date(2026, 12, 14, 17, 0), next("0 0 0 (8 | 17) * * MON", date(2026, 12, 14, 8, 0)));
		// second Monday of the month, and the 10th shifted forward by two days
		assertEquals(date(2026, 12, 14, 0, 0), next("0 0 0 0 2mo", start));
		assertEquals(date(2027, 1, 12, 0, 0), next("0 0 0 0 10>2", start));
		// a for-loop from January to July, every second month
		assertEquals(date(2027, 3, 1, 0, 0), next("(0 0 0 0 1 0;0 0 0 0 1 6;0 0 0 0 1 */2)", date(2027, 1, 1, 0, 0)));
		assertThrows(EngineException.class, () -> next("0 0 0 25", start));
	}

	@Test
	public void cronExpressionsBackward() throws EngineException {
		Cron cron = (Cron) helper.makeTimeExpression("0 0 30 9 * * MON-FRI");
		assertEquals("0 0 30 9 * * 2-6 * * * *", cron.toString());
		assertEquals(date(2026, 12, 11, 9, 30), cron.previous(start));
		assertEquals(date(2026, 12, 10, 9, 30), cron.previous());
		assertEquals(date(2026, 12, 14, 9, 30), cron.next(start));
	}

	@Test
	public void newCronIsReadBack() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(helper.makeCron());
		out.close();
		Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("* * * * * * * * * * *", read.toString());
	}
}
