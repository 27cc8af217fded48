/*
 * Tests SubProcess by adding a Recorder listener, calling exec and polling until the listener has
 * seen the end of the run and the expected text. Each test builds a SubProcess from a one-line
 * command or an argument array, with an optional environment map and folder. It then checks the
 * reported command, the text gathered for each kind, and the exit code. Every wait goes through
 * await, so a hung child fails the test instead of blocking it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubProcessTest
{
		@Rule public TemporaryFolder folder = new TemporaryFolder();

		// Waits up to 10 s for the condition.
		static void await( Callable<Boolean> condition ) throws Exception {
				// The deadline is fixed once, so the whole wait, not each poll, is limited to 10
				// s.
				long end = System.currentTimeMillis() + 10000;
				while( !condition.call() ) {
						// The time is checked only while the condition is still false, so a
						// condition that becomes true at the deadline still passes.
						assertTrue( "timed out", System.currentTimeMillis() < end );
						Thread.sleep( 20 );
				}
		}

		/**
		 * The fields are volatile so that the polling test thread sees values written by the
		 * listener callbacks.
		 */
		static class Recorder implements SubProcess.Listener {
				volatile String[] command = null;
				volatile Integer exitCode = null;
				/**
				 * The buffers are indexed by the kind constants passed to talked, so each kind
				 * must lie in 0 to 3; StringBuffer keeps concurrent appends whole.
				 */
				StringBuffer[] text = { new StringBuffer(), new StringBuffer(), new StringBuffer(), new StringBuffer() };
				public void started( String[] command, Map<String,String> env, File cwd ) { this.command = command; }
				public void ended( int exitCode ) { this.exitCode = exitCode; }
				public void talked( String str, int kind ) { text[kind].append( str ); }
				String get( int kind ) { return text[kind].toString(); }
				// Waits for ended() and for the text of that kind to hold each piece.
				void await( int kind, String... pieces ) throws Exception {
						// get(kind) is called again on each poll, so the check sees fresh text
						// rather than the text from the first call.
						SubProcessTest.await( () -> exitCode != null
								&& Arrays.stream( pieces ).allMatch( get( kind )::contains ) );
				}
		}

		static Recorder run( SubProcess process ) {
				Recorder recorder = new Recorder();
				// The listener is added before exec so that the started call is not missed.
				process.addListener( recorder );
				process.exec();
				return recorder;
		}

		@Test public void oneLineCommandReportsStartOutputAndExit() throws Exception {
				SubProcess process = new SubProcess( "echo hello", null, null );
				Recorder removed = new Recorder();
				process.addListener( removed );
				process.removeSubProcessListener( removed );
				Recorder recorder = run( process );
				recorder.await( SubProcess.Listener.STDOUT, "hello\n" );
				assertArrayEquals( new String[]{ "echo hello" }, recorder.command );
				assertEquals( 0, (int)recorder.exitCode );
				assertNull( removed.command );
				assertNull( removed.exitCode );
				assertEquals( "", removed.get( SubProcess.Listener.STDOUT ) );
		}

		@Test public void arrayCommandAddsEnvironmentAndRunsInFolder() throws Exception {
				File dir = folder.getRoot().getCanonicalFile();
				Map<String,String> env = new HashMap<String,String>();
				env.put( "X", "added" );
				// ${Y+set} printing "set" shows that a null value still defines the variable, and
				// ${PATH:+inherited} shows that the array form keeps the parent environment.
				env.put( "Y", null );
				// The folder is made canonical because pwd prints the resolved path.
				String expected = "added inherited set\n" + dir.getPath() + "\n";
				Recorder recorder = run( new SubProcess(
						new String[]{ "sh", "-c", "echo $X ${PATH:+inherited} ${Y+set}; pwd; echo e >&2; exit 3" }, env, dir ) );
				recorder.await( SubProcess.Listener.STDOUT, expected );
				recorder.await( SubProcess.Listener.STDERR, "e\n" );
				assertEquals( expected, recorder.get( SubProcess.Listener.STDOUT ) );
				assertEquals( 3, (int)recorder.exitCode );
		}

		@Test public void oneLineCommandEnvironmentReplacesAll() throws Exception {
				Map<String,String> env = new HashMap<String,String>();
				env.put( "A", "1" );
				env.put( "B", null );
				Recorder recorder = run( new SubProcess( "env", env, null ) );
				recorder.await( SubProcess.Listener.STDOUT, "A=1\n", "B=\n" );
				// Only A and B appear, so the one-line form replaces the environment and turns
				// null into an empty value; sets are compared because env's order is not fixed.
				assertEquals( new TreeSet<String>( Arrays.asList( "A=1", "B=" ) ),
						new TreeSet<String>( Arrays.asList( recorder.get( SubProcess.Listener.STDOUT ).split( "\n" ) ) ) );
		}

		@Test public void stdinIsEchoedAndClosedByEOF() throws Exception {
				SubProcess process = new SubProcess( "cat", null, null );
				Recorder recorder = run( process );
				// putString is called only after stdin exists.
				await( () -> process.stdin != null );
				process.putString( "x\n" );
				process.putEOF();
				// Text written after putEOF is neither recorded as STDIN nor seen by cat.
				process.putString( "y\n" );
				recorder.await( SubProcess.Listener.STDOUT, "x\n" );
				assertEquals( "x\n", recorder.get( SubProcess.Listener.STDIN ) );
				assertEquals( "x\n", recorder.get( SubProcess.Listener.STDOUT ) );
				assertEquals( 0, (int)recorder.exitCode );
		}

		@Test public void quitEndsRunningChild() throws Exception {
				SubProcess process = new SubProcess( "sleep 30", null, null );
				Recorder recorder = run( process );
				await( () -> recorder.command != null );
				process.quit();
				await( () -> recorder.exitCode != null );
				assertTrue( recorder.exitCode != 0 );
		}

		@Test public void missingProgramEndsWithMinusOne() throws Exception {
				Recorder recorder = run( new SubProcess( "no-such-program-here", null, null ) );
				await( () -> recorder.exitCode != null );
				// A program that cannot start yields ended(-1) and no started call.
				assertEquals( -1, (int)recorder.exitCode );
				assertNull( recorder.command );
		}
}
