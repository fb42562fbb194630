package com.ixtatec.fugitive;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The cheat sequences typed with the phone's keys. */
public class CheatTest {

	@Test
	public void starPoundOneAddsMoneyOnlyAfterTheStarKey() throws Exception {
		Phone phone = StartTest.startToMainMenu();
		int money = phone.canvas.activeUnit.downforceFactor;
		// Without the * that starts a sequence, the keys are no cheat.
		phone.press(Canvas.KEY_POUND);
		phone.press(Canvas.KEY_NUM1);
		assertEquals(money, phone.canvas.activeUnit.downforceFactor);
		phone.press(Canvas.KEY_STAR);
		phone.press(Canvas.KEY_POUND);
		phone.press(Canvas.KEY_NUM1);
		assertEquals(money + 100000, phone.canvas.activeUnit.downforceFactor);
		phone.stop();
	}
}
