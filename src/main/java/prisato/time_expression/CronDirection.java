package prisato.time_expression;

/**
 * The direction in which a cron expression is searched: forward for the next firing time,
 * backward for the previous one.
 */
public final class CronDirection {

	public static final CronDirection FORWARD = new CronDirection("forward");

	public static final CronDirection BACKWARD = new CronDirection("backward");

	private final String name;

	public String toString() {
		return name;
	}

	/**
	 * Private, so FORWARD and BACKWARD are the only instances and can be compared with ==.
	 */
	private CronDirection(String name) {
		this.name = name;
	}
}
