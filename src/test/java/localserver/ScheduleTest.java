package localserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import localserver.Schedule.Flight;
import localserver.Schedule.Position;
import localserver.Schedule.Row;

/**
 * The replacement server's rules that the app's searches rest on: a flight's status from its schedule and the
 * time, flight ids that lead back to the flight and date, and random flights that are in the air.
 */
public class ScheduleTest {

	private static Schedule sSchedule;

	@BeforeClass
	public static void load() throws Exception {
		sSchedule = new Schedule(new File("stubs/localserver/data"));
	}

	/** The first date from 1 December 2026 on which the row's flight is (or is not) cancelled and has a delay. */
	private static Flight find(Row row, boolean cancelled) {
		for (LocalDate d = LocalDate.of(2026, 12, 1);; d = d.plusDays(1)) {
			Flight f = sSchedule.flight(row, d, Instant.EPOCH);
			if (f.mCancelled == cancelled && (cancelled || f.mDelay > 0)) {
				return f;
			}
		}
	}

	@Test
	public void statusFollowsScheduleDelayAndTime() {
		Row row = sSchedule.row("AA", "25");
		Flight f = find(row, false);
		assertEquals(f.mScheduledOut.plusMinutes(f.mDelay), f.mOut);
		assertEquals(f.mScheduledIn.plusMinutes(f.mDelay), f.mIn);

		Flight before = sSchedule.flight(row, f.mDate, f.mOut.toInstant().minusSeconds(60));
		assertEquals("S", before.mStatus);
		assertNull(FlightStatsHandler.actual(before, before.mOut));

		Instant middle = f.mOff.toInstant().plusSeconds((f.mOn.toEpochSecond() - f.mOff.toEpochSecond()) / 2);
		Flight airborne = sSchedule.flight(row, f.mDate, middle);
		assertEquals("A", airborne.mStatus);
		Position p = sSchedule.position(airborne);
		assertTrue(p.mAltitude > 30000);
		assertTrue(p.mLon > row.mOrigin.mLon && p.mLon < row.mDestination.mLon);
		assertEquals(p.mMilesToGo, p.mMilesTraveled, 2);

		assertEquals("L", sSchedule.flight(row, f.mDate, f.mIn.toInstant()).mStatus);
		assertEquals("C", sSchedule.flight(row, find(row, true).mDate, middle).mStatus);
	}

	@Test
	public void idLeadsBackToFlightAndDateAlsoFromCodeshare() {
		Row row = sSchedule.row("AA", "25");
		String[] codeshare = row.mCodeshares.get(0);
		LocalDate date = LocalDate.of(2026, 12, 20);
		List<Flight> found = sSchedule.byNumber(codeshare[0], "0" + codeshare[1], date, false, Instant.EPOCH);
		assertEquals(1, found.size());
		Flight again = sSchedule.byId(found.get(0).mId, Instant.EPOCH);
		assertEquals(row, again.mRow);
		assertEquals(date, again.mDate);
		// Searched by arrival date, the overnight flight is the one that left the day before
		assertEquals(date, sSchedule.byNumber("AA", "25", date.plusDays(1), true, Instant.EPOCH).get(0).mDate);
	}

	@Test
	public void randomFlightRecordsAreAirborneForEveryAirline() {
		Instant now = Instant.parse("2027-03-14T04:20:00Z");
		LocalDateTime t = LocalDateTime.ofInstant(now, ZoneOffset.UTC);
		for (String airline : sSchedule.mAirlines.keySet()) {
			List<Flight> flights = sSchedule.records(airline, null, null, "A", t.minusDays(2), t.plusDays(2), false, now);
			assertFalse(airline, flights.isEmpty());
			for (Flight f : flights) {
				assertTrue(now.isAfter(f.mOut.toInstant()) && now.isBefore(f.mIn.toInstant()));
			}
		}
	}
}
