/*
 * Runs an external command on a background thread and reports its start, its output, the input
 * sent to it and its exit code to registered listeners. The one-string constructor leads run() to
 * use Runtime.exec with the whole line, while the array constructor prepares a ProcessBuilder.
 * run() starts the child and fires started. It then wraps the child's stdin in a StreamWriter, and
 * stdout and stderr in StreamReaders that each poll on their own thread. It polls until the child
 * exits, closes the streams, fires ended and clears process and thread so exec can run again.
 * TerminalPanel is a Swing front end whose run button is also the listener that writes every event
 * into a log.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;

// ▶SubProcess本体ここから
public class SubProcess implements Runnable
{
		// ▶SubProcessのサンプル表示
		public static void main( String[] args ) {
				// Demo: a frame holding a TerminalPanel prefilled with "cmd /c dir"; closing the
				// frame exits the JVM.
				JFrame frame = new JFrame("SubProcessのサンプル");
				frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
				frame.getContentPane().add(new TerminalPanel( "cmd /c dir" ),
																	 BorderLayout.CENTER);
				frame.setSize( 600, 300 );
				frame.setVisible( true );
		}

		/**
		 * Listeners are called from the run thread, from both reader threads and from whichever
		 * thread calls putString; Vector's own methods are synchronized.
		 */
		Vector<Listener> listeners = new Vector<Listener>(); 
		public void addListener( Listener listener ) { 
				// While a process is set only a warning is printed; the listener is still added.
				if( process != null ) {
						System.err.println("プロセスの実行中はListenerの変更はできません");
				}
				listeners.addElement( listener );
		}
		public void removeSubProcessListener( Listener listener ) {
				if( process != null ) {
						System.err.println("プロセスの実行中はListenerの変更はできません");
				}
				listeners.removeElement( listener ); }

		/**
		 * Passes the environment map as given, not envArray, together with the command array and
		 * the working directory.
		 */
		protected void started()		{
				for( Listener listener : listeners ) {
						if( null != command ) {
								listener.started( command, environments, currentDir );
						}
				}
		}
		protected void ended(int v) { for( Listener listener : listeners ) { listener.ended(v);      } }
		/**
		 * For stdout and stderr this runs on a reader thread; for echoed input it runs on the
		 * caller of putString.
		 */
		protected void talked(String s, int kind) {
				for( Listener listener : listeners ) {
						listener.talked(s, kind); 
				}
		}

		/**
		 * Decodes one child output stream on its own thread; the thread field is both the running
		 * thread and the stop flag checked by run().
		 */
		protected class StreamReader implements Runnable {
				BufferedReader reader = null;
				Thread thread = null;
				int sleepTime = 20;
				int type = 0;
				InputStream in;
				String code = "Windows-31J";
				/**
				 * Reading starts at once, so the first chunks may reach listeners before the
				 * constructor's caller continues.
				 */
				StreamReader( InputStream in, String code, int type ) {
						this.type = type;
						this.in   = in;
						this.code = code;
						start();
				}
				boolean isReading()	{
						if( reader != null ) {
								return( true );
						} 
						return( false );
				}
				void start() {
						if( thread == null ) {
								thread = new Thread( this );
								thread.start();
						}
				}
				void close()			{ stop(); }
				/**
				 * Clearing thread ends run() once ready() reports nothing more; this then sleeps
				 * 20 ms at a time while data is still ready. If run() already finished, reader is
				 * null and the resulting exception is swallowed.
				 */
				void stop() {
						thread = null;
						try {
								while( reader.ready() ) { Thread.sleep( sleepTime ); }
						} catch( Exception e ) { }
				}
				public void run()	{
						try {
								// The reader is created on the reading thread, so isReading() is
								// false until this line has run.
								reader = new BufferedReader(new InputStreamReader( in, code ) );
								int next = 0;
								char buffer[] = new char[256];
								// After stop, text that ready() still reports is delivered before
								// the loop ends.
								while( thread != null || reader.ready() ) {
										while( reader.ready() ) {
												// Reads at most 255 chars per call, so a chunk may
												// end mid-line; each nonempty chunk goes to talked
												// with this stream's kind.
												next = reader.read( buffer, 0, buffer.length-1 );
												if( 0 < next ) {
														talked( new String(buffer, 0, next), type );
												}
										}
										try {
												Thread.sleep( sleepTime );
										} catch( InterruptedException e ) { }
								}
						} catch( IOException e2 ) {
								e2.printStackTrace();
						} finally {
								// Closing the reader also closes the child's stream; reader
								// becomes null so isReading() turns false.
								if( reader != null ) {
										try {
												reader.close();
										} catch( IOException e ) {
												e.printStackTrace();
										}
										reader = null;
								}
								thread = null;
						}
				}
		}

		/**
		 * Writes to the child's stdin synchronously on the caller's thread; the encoder is opened
		 * in the constructor.
		 */
		protected class StreamWriter {
				BufferedWriter writer = null;
				int type = 0;
				OutputStream out = null;
				String code = "Windows-31J";
				StreamWriter( OutputStream out, String code, int type ) {
						this.type = type;
						this.out = out;
						this.code = code;
						start();
				}
				boolean isWriting()	{
						if( writer != null ) {
								return( true );
						} 
						return( false );
				}
				/**
				 * An unknown charset name makes OutputStreamWriter throw
				 * UnsupportedEncodingException, an IOException; writer then stays null and all
				 * writes are dropped.
				 */
				void start() {
						try {
								writer = new BufferedWriter(new OutputStreamWriter( out, code ));
						} catch( IOException es ) {
								es.printStackTrace();
								if( writer != null ) {
										try {
												writer.close();
										} catch( IOException e ) {
												e.printStackTrace();
										}
								}
								writer = null;
						}
				}
				void close()			{ stop(); }
				void stop()
				{
						if( writer != null ) {
								try {
										writer.close();
								} catch( IOException e ) {
										e.printStackTrace();
								}
						}
						writer = null;
				}
				/**
				 * Flushing each string lets the child see it at once; the text is then echoed to
				 * listeners with this writer's kind, STDIN for the child's input.
				 */
				void write( String str ) {
						if( writer != null ) {
								try {
										writer.write( str );
										writer.flush();
										talked( str, type );
								} catch( IOException e2 ) {
										e2.printStackTrace();
								}
						}
				}
		}

		/**
		 * Receives process events; talked gets a kind constant, and run() passes STDOUT, STDERR or
		 * STDIN.
		 */
		interface Listener {
				static final int OTHER  = 0;
				static final int STDOUT = 1;
				static final int STDERR = 2;
				static final int STDIN  = 3;
				// プロセスのイベント
				void started(String[] command, Map<String,String> env, File cwd);
				void ended(int exitCode);
				void talked(String str, int kind);
		}

		// 基本変数
		ProcessBuilder processBuilder = null;
		String[]  command 	 = null;
		String		commandLine = null;
		Map<String, String> environments = null;
		String[]  envArray    = null;
		File			currentDir  = null;
		Process   process	    = null;
		Thread    thread			  ;
		int				sleepTime	 = 20;
		StreamWriter stdin     = null;
		StreamReader stdout    = null;
		StreamReader stderr    = null;
		/**
		 * Stays -1 until the child's exit code can be read, and is set to -1 when it cannot.
		 */
		int exitValue = -1;
		// コンストラクタ
		public SubProcess( String command, Map<String,String> environments, File currentDir ) {
				this.command = null;
				this.commandLine = command;
				this.environments = environments;
				this.currentDir = currentDir;
				this.processBuilder = null;
				if( environments != null ) {
						Vector<String> list = new Vector<String>();
						for( String key : environments.keySet() ) {
								String value = environments.get( key );
								if( value != null ) {
										list.add( key+"="+value );
								} else {
										list.add( key+"=" );
								}
						}
						this.envArray = list.toArray( new String[0] );
				}
				// One element holding the whole line, so started() reports the line unsplit.
				this.command = new String[]{ command };
		}
		public SubProcess( String command[], Map<String,String> environments, File currentDir ) {
				this.command = command;
				this.environments = environments;
				this.currentDir = currentDir;
				// Each array element is passed as a separate argument, without splitting.
				this.processBuilder = new ProcessBuilder( this.command );
				if( currentDir != null ) {
						processBuilder.directory( currentDir );
				}
				if( environments != null ) {
						// ProcessBuilder starts from a copy of this JVM's environment; the given
						// entries are added on top of it, a null value as "KEY=" like the
						// one-line constructor.
						Map<String,String> env = processBuilder.environment();
						for( String key : environments.keySet() ) {
								String value = environments.get( key );
								env.put( key, value != null ? value : "" );
						}
				}
		}
		// スレッド関連
		public void start() { exec(); }
		public void exec() {
				// Only one run thread at a time; run() clears thread at its end, which allows a
				// new exec.
				if( thread == null ) {
						thread = new Thread( this );
						thread.start();
				}
		}
		public void stop() { quit(); }
		/**
		 * Destroying the child makes the exit-code polling in run() succeed; clearing thread here
		 * does not stop run() itself.
		 */
		public void quit() {
				if( process != null ) {
						process.destroy();
				}
				thread = null;
		}
		// 標準入出力
		public void putString( String str ) {
				// Input is dropped before run() has created the writer and after putEOF.
				if( stdin != null && stdin.isWriting() ) {
						stdin.write( str );
				}
		}
		/**
		 * Closing the writer closes the child's stdin, so a child reading it sees end of input;
		 * later putString calls are ignored.
		 */
		public void putEOF() {
				if( stdin != null && stdin.isWriting() ) {
						stdin.close();
				}
		}
		// 実装
		public void run() { 
				try { 
						if( processBuilder == null ) {
								// Both branches must set process before started(), which the
								// streams and the wait loop rely on.
								process = Runtime.getRuntime().exec( commandLine, envArray, currentDir );
						} else {
								process = processBuilder.start();
						}
						// Fired before the streams are wrapped, so no talked event can come before
						// started.
						started();
						stdin	 = new StreamWriter( process.getOutputStream(), "Windows-31J", Listener.STDIN  );
						stdout = new StreamReader( process.getInputStream(), "Windows-31J", Listener.STDOUT );
						stderr = new StreamReader( process.getErrorStream(), "Windows-31J", Listener.STDERR );
						// 待ち合わせる
						while( true ) {
								try {
										Thread.sleep( sleepTime );
										if( process != null ) {
												exitValue = process.exitValue();
										}
										break;
								} catch( InterruptedException es ) { 
								} catch( IllegalThreadStateException es ) {
								}
						}
				} catch( Exception e ) { 
						e.printStackTrace();
				} finally {
						// Reached also when starting fails, with process null, so listeners get
						// ended(-1) without a started; each reader's close waits while its data is
						// still ready.
						if( stdin != null )	{ stdin.close(); }
						if( stdout != null ) { stdout.close(); }
						if( stderr != null ) { stderr.close(); }				
						try {
								if( process != null ) {
										exitValue = process.exitValue();
								} else {
										exitValue = -1;
								}
						} catch( Exception es ) {
								exitValue = -1;
						}
						ended( exitValue ); 
						// Clearing both lets exec start a new run and stops the listener warnings.
						process = null;
						thread = null;
				}
		}

		public static class TerminalPanel extends JPanel {
				public class CommandArea extends JTextArea {
						final static int START=0;
						final static int STRING=1;
						final static int OTHER=2;
						String text = null;
						int current=START;
						int length = 0;
						StringBuffer buffer = new StringBuffer();
						public CommandArea( String s ) {
								super(s);
						}
						/**
						 * Trims each line, skips blank ones after the first and joins them with "
						 * &", so "cd \ \n\n dir " becomes "cd \ &dir". An empty area returns null.
						 */
						public String getCommandLine() {
								BufferedReader reader = new BufferedReader( new StringReader(this.getText()) );
								StringBuffer buffer = new StringBuffer();
								String buf = null;
								try {
										buf = reader.readLine();
										if( buf == null ) { return null; }
										buffer.append( buf.trim() );
										while( (buf = reader.readLine()) != null ) {
												buf = buf.trim();
												if( buf.length() == 0 ) { continue; }
												buffer.append( " &" );
												buffer.append( buf );
										}
								} catch( IOException e ) {
										e.printStackTrace();
								}
								return buffer.toString();
						}
				}
				/**
				 * Toggles between 実行 and 中断 and, as the listener, writes every event of its run
				 * into the log.
				 */
				public class RunButton extends JButton implements ActionListener, Listener {
						boolean 		execFlag		 = false;
						CommandArea commandArea = null;
						JTextArea   logArea     = null;
						public RunButton( CommandArea commandArea, JTextArea logArea ) {
								super( "実行" );
								this.commandArea = commandArea;
								this.logArea = logArea;
								addActionListener( this );
						}
						public void actionPerformed( ActionEvent e ) {
								// While running, the button closes stdin, stops the child and lets go
								// of it; that run's ended() comes later and leaves the panel alone.
								if( execFlag ) {
										SubProcess agent = TerminalPanel.this.agent;
										if( agent == null ) { 
												return;
										}
										agent.putEOF();
										agent.quit();
										TerminalPanel.this.agent = null;
										execFlag = false;
										this.setText( "実行" );
								} else {
										// サブプロセスの実行
										agent = null;
										String command = commandArea.getCommandLine();
										agent = new SubProcess( command, null, null ); // Windowsコマンド
										System.out.println(command);
										// Registered before exec so the started event reaches this
										// listener.
										agent.addListener( this );
										// 実行中: set before exec(), as a run that fails at once may call
										// ended() first
										execFlag = true;
										this.setText( "中断" );
										agent.exec();
								}
						}
						// リスナークラス
						public void started(String[] command, Map<String, String> env, File currentDir) {
								// With the one-string constructor the array has one element, so
								// the whole line is shown.
								logArea.append( "コマンドライン：" );
								for( int i = 0; i < command.length; ++i ) {
										logArea.append(command[i]+" ");
								}
								logArea.append("\n");
						}
						public void talked(String s, int n) {
								// Every kind, echoed input included, is appended alike.
								logArea.append( s );
						}
						public void ended(int exitValue) {
								// The value is -1 if the child never started or its exit code
								// could not be read.
								logArea.append( "\n戻り値："+exitValue+"\n" );
								// Only the current run, whose thread calls this, resets the panel;
								// clearing agent makes the input field and EOF button ignore input
								// until the next run. agent is read once, as 中断 may clear it meanwhile.
								SubProcess agent = TerminalPanel.this.agent;
								if( agent != null && agent.thread == Thread.currentThread() ) {
										TerminalPanel.this.agent = null;
										execFlag = false;
										this.setText( "実行" );
								}
						}
				}
				public class EOFButton extends JButton implements ActionListener {
						public EOFButton() {
								super("EOF");
								addActionListener( this );
						}
						// 実装
						public void actionPerformed( ActionEvent e ) {
								// Sends whatever is still in the field before closing stdin; agent is
								// read once, as ended() may clear it meanwhile.
								SubProcess agent = TerminalPanel.this.agent;
								if( agent != null ) {
										// Unlike Enter in the input field, no line ending is added
										// here.
										agent.putString( inputField.getText() );
										inputField.setText("");
										agent.putEOF();
								}
						}
				}
				public class InputField extends JTextField implements ActionListener 
				{
						public InputField( String s ) {
								super( s );
								addActionListener( this );
						}
						// 実装
						public void actionPerformed( ActionEvent e )
						{
								SubProcess agent = TerminalPanel.this.agent;
								if( agent != null ) {
										// Enter sends the text with a CRLF ending; the echo
										// through talked puts it in the log too.
										agent.putString( this.getText()+"\r\n" );
										this.setText("");
								}
						}
				}
				JTextField inputField = null;
				CommandArea commandArea = null;
				JTextArea logArea = null;
				RunButton runButton = null;
				JButton eofButton = null;
				/**
				 * The current run or null when idle; shared by the run button, input field and EOF
				 * button, which each read it once into a local.
				 */
				SubProcess agent = null;
				public TerminalPanel( String command ) {
						super( new BorderLayout( 1, 1 ) );
						commandArea = new CommandArea( command );
						logArea   = new JTextArea();
						logArea.setLineWrap( true );
						logArea.setEditable( false );

						logArea.setTabSize( 8 );
						// 等幅フォントで表示
						logArea.setFont(new Font("Monospaced", 
																							logArea.getFont().getStyle(),
																							logArea.getFont().getSize()));
						JScrollPane sp = new JScrollPane( logArea );
						// SIMPLE_SCROLL_MODE repaints the whole view on each scroll.
						sp.getViewport().setScrollMode( JViewport.SIMPLE_SCROLL_MODE );
						RunButton runButton = new RunButton( commandArea, logArea );
						inputField = new InputField( "" );
						eofButton  = new EOFButton();
						{
								JPanel panel = new JPanel( new BorderLayout( 1, 1 ) );
								panel.add( new JLabel( "命令" 	 ), BorderLayout.WEST 		 );
								panel.add( runButton, 						BorderLayout.EAST 		 );
								panel.add( commandArea,						BorderLayout.CENTER  );
								this.add( panel, BorderLayout.NORTH  );
						}
						{
								JPanel panel = new JPanel( new BorderLayout( 1, 1 ) );
								panel.add( new JLabel( "出力"  ), BorderLayout.WEST   	);
								panel.add( sp, 										BorderLayout.CENTER );
								this.add( panel, BorderLayout.CENTER );
						}
						{
								JPanel panel = new JPanel( new BorderLayout( 1, 1 ) );
								panel.add( new JLabel( "入力"  ), BorderLayout.WEST  	);
								panel.add( inputField, 						BorderLayout.CENTER );
								panel.add( eofButton,							BorderLayout.EAST   );
								this.add( panel, BorderLayout.SOUTH  );
						}
				}
				/**
				 * The new text is read only on the next press of 実行.
				 */
				public void setCommand( String command ) {
						commandArea.setText( command );
				}
		}

}
