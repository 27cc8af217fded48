/*
 * Drives the Swing TerminalPanel by finding its run button, log area, input field and EOF button
 * through a recursive search, then clicking them and polling the log text. The log is expected to
 * show a command line and a return value under Japanese labels. The run button switches between
 * "実行" and "中断" while a run is active. The commands use cmd, and the first test expects pom.xml in
 * the working folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;

import javax.swing.JTextArea;
import javax.swing.JViewport;

import org.junit.Test;

public class TerminalPanelTest
{
		// Created as main creates it.
		SubProcess.TerminalPanel panel = new SubProcess.TerminalPanel( "cmd /c dir" );
		SubProcess.TerminalPanel.RunButton run = find( panel, SubProcess.TerminalPanel.RunButton.class );
		/**
		 * The log is the view of the first viewport found, that is, the scrolled content.
		 */
		JTextArea log = (JTextArea)find( panel, JViewport.class ).getView();

		/**
		 * The search is depth-first and returns the first match in component order, or null; each
		 * child is cast to Container, which every Swing component is.
		 */
		static <T> T find( Container container, Class<T> type ) {
				for( Component child : container.getComponents() ) {
						if( type.isInstance( child ) ) {
								return type.cast( child );
						}
						T found = find( (Container)child, type );
						if( found != null ) {
								return found;
						}
				}
				return null;
		}

		// Waits for the log to hold each piece.
		void awaitLog( String... pieces ) throws Exception {
				SubProcessTest.await( () -> Arrays.stream( pieces ).allMatch( log.getText()::contains ) );
		}

		@Test public void sampleCommandListsFolder() throws Exception {
				run.doClick();
				awaitLog( "戻り値：0", "pom.xml" );
				assertTrue( log.getText().contains( "コマンドライン：cmd /c dir" ) );
				assertEquals( "実行", run.getText() );
		}

		@Test public void linesAreJoinedForCmd() throws Exception {
				// The expected line shows blank lines dropped, leading spaces trimmed and lines
				// joined with " &", while the trailing space is kept.
				panel.setCommand( "cmd /c echo one\n\n echo two " );
				run.doClick();
				awaitLog( "戻り値：0", "one\ntwo\n" );
				assertTrue( log.getText().contains( "コマンドライン：cmd /c echo one &echo two \n" ) );
		}

		@Test public void inputFieldAndEOFReachChild() throws Exception {
				panel.setCommand( "cmd /c sort" );
				run.doClick();
				SubProcessTest.await( () -> panel.agent != null && panel.agent.stdin != null );
				SubProcess.TerminalPanel.InputField input = find( panel, SubProcess.TerminalPanel.InputField.class );
				input.setText( "b" );
				// Firing the field's action sends "b"; the expected log shows it echoed with a CR
				// LF ending.
				input.postActionEvent();
				input.setText( "a" );
				find( panel, SubProcess.TerminalPanel.EOFButton.class ).doClick();
				// The echoed "b" line and "a", then sort's output.
				awaitLog( "b\r\naa\nb\r\n", "戻り値：0" );
		}

		@Test public void abortEndsRun() throws Exception {
				panel.setCommand( "cmd /c sleep 30" );
				run.doClick();
				awaitLog( "コマンドライン：" );
				assertEquals( "中断", run.getText() );
				run.doClick();
				awaitLog( "戻り値：" );
				assertEquals( "実行", run.getText() );
		}

		@Test public void abortedRunEndingLateLeavesNewRun() throws Exception {
				panel.setCommand( "cmd /c sleep 30" );
				run.doClick();
				awaitLog( "コマンドライン：" );
				SubProcess old = panel.agent;
				// Two zero-delay clicks abort the first run and start a second one before the
				// first has ended.
				run.doClick( 0 );
				run.doClick( 0 );
				// The old run has ended, while the new one still runs.
				SubProcessTest.await( () -> old.process == null );
				assertEquals( "中断", run.getText() );
				assertTrue( panel.agent != null && panel.agent != old );
				// This click aborts the second run so that sleep does not outlive the test.
				run.doClick();
		}

		@Test public void emptyCommandEndsWithMinusOne() throws Exception {
				panel.setCommand( "" );
				run.doClick();
				awaitLog( "戻り値：-1" );
				// An empty command logs no command line, yet still reports -1 and resets execFlag
				// and the button label.
				assertFalse( log.getText().contains( "コマンドライン" ) );
				SubProcessTest.await( () -> !run.execFlag && run.getText().equals( "実行" ) );
		}
}
