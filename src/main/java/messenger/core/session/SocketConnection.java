/*
 * Runs one client connection to a messaging server on three threads that share the socket, its
 * streams and this object's lock. MsgReader opens the socket on its own thread, reads bytes into a
 * growing buffer, and parses them with MessageFactory into messages. It queues those messages to
 * MsgDispatcher, which passes them to the listeners on its own thread. MsgSender queues outgoing
 * messages and writes each one through sendMessage. write and closeConnection use the thread
 * objects that start creates, so start must run first. closeConnection stops all three threads
 * once, sends or delivers whatever is still queued, and closes the socket.
 */
package messenger.core.session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.message.MessageFactory;
import messenger.core.message.MsnMessage;
import messenger.core.message.MsnMessageChain;
import messenger.core.message.MsnMessageIterator;
import messenger.core.message.incoming.IncomingOUT;
import messenger.core.message.incoming.MsnIncomingMessage;
import messenger.core.message.outgoing.MsnOutgoingMessage;
import messenger.core.message.outgoing.OutgoingOUT;
import messenger.core.p2p.RateControl801;
import messenger.core.util.ByteBufferUtils;

public class SocketConnection {

	private static final String TAG = "SocketConnection";

	/**
	 * Copy-on-write lets the reader, dispatcher and sender threads walk the listeners while others
	 * add or remove them.
	 */
	private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
	private final MsnSession session;
	private final String ip;
	private final int port;
	private final Proxy proxy;

	/**
	 * Set by the MsgReader thread once it connects; these stay null until then.
	 */
	private Socket socket_ = null;
	private InputStream in_ = null;
	private OutputStream out_ = null;

	private MsgReader msgReader = null;
  private MsgSender msgSender = null;
	private MsgDispatcher msgDispatcher = null;

	/**
	 * isClosing lets the shutdown in closeConnection run only once; isAvailable turns true only
	 * after connect succeeds.
	 */
	private boolean isClosing = false;
	private boolean isAvailable = false;

	private final MessageFactory messageFactory;

	public SocketConnection(MsnSession session, String ip, int port, Proxy proxy) {
		super();
		this.session = session;

		this.ip = ip;
		this.port = port;
		this.proxy = proxy;

		messageFactory = MessageFactory.getInstance();
	}

	public MsnSession getMsnSession() {
		return session;
	}
	public Socket getSocket() {
		return socket_;
	}

	public void addSessionListener(SessionListener listener) {
		sessionListeners.add(listener);
	}

	public void removeSessionListener(SessionListener listener) {
		sessionListeners.remove(listener);
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	/**
	 * The dispatcher and sender objects exist before the reader starts, because the reader hands
	 * parsed messages to msgDispatcher and a connect failure calls closeConnection, which stops
	 * all three threads.
	 */
	public void start() {
		msgDispatcher = new MsgDispatcher();
		msgDispatcher.start();
    msgSender = new MsgSender();
    msgSender.start();
		msgReader = new MsgReader();
		msgReader.start();
	}

  /**
   * One read can hold several messages, so parsing repeats until the buffer is drained or a
   * message is incomplete. An incomplete message's bytes stay in the buffer for the next read.
   */
  protected void recognizeMessageAndDispatch(ByteBuffer buffer) {
    while (buffer.hasRemaining()) {
      MsnMessage message = recognizeMessage(buffer);
      if (message == null) {
        break;
      }
      msgDispatcher.dispacthMsg(message);
    }
  }

  /**
   * The factory inspects a read-only view, so identifying the type leaves the buffer's position
   * alone; only readFromBuffer consumes bytes. Null means no type matched or readFromBuffer
   * returned false.
   */
  protected MsnMessage recognizeMessage(ByteBuffer buffer) {
    MsnMessage message = messageFactory.recognize(this, buffer.asReadOnlyBuffer());
    if (message != null && !message.readFromBuffer(buffer)) {
      message = null;
    }

    return message;
  }

	/**
	 * Each listener runs in its own try, so one failing listener does not stop the others. A
	 * failed cast to the incoming type is swallowed the same way.
	 */
	private void fireMessageReceived(MsnMessage msg) {
		for (SessionListener sessionListener : sessionListeners) {
		  try {
        sessionListener.onMessageReceived(this, (MsnIncomingMessage) msg);
      } catch (Exception ignored) {}
		}
	}

	private void fireMessageSent(MsnMessage msg) {
		for (SessionListener sessionListener : sessionListeners) {
		  try {
        sessionListener.onMessageSent(this, (MsnOutgoingMessage) msg);
      } catch (Exception ignored) {}
		}
	}

	/**
	 * Used when connecting fails, while fireConnectionException reports a failure after the
	 * connection was up.
	 */
	private void fireOnConnectionError(Throwable e) {
		for (SessionListener sessionListener : sessionListeners) {
      try {
        sessionListener.onConnectionError(this, e);
      } catch (Exception ignored) {}
		}
	}
	private void fireConnectionException(Throwable e) {
		for (SessionListener sessionListener : sessionListeners) {
      try {
        sessionListener.onConnectionException(this, e);
      } catch (Exception ignored) {}
		}
	}

	private void fireSessionLogout(final MsnSession.DisconnectReason reason) {
		for (SessionListener sessionListener : sessionListeners) {
      try {
        sessionListener.onConnectionClosed(this, reason);
      } catch (Exception ignored) {}
		}
	}

	private void fireConnectionEstablished() {
		for (SessionListener sessionListener : sessionListeners) {
      try {
        sessionListener.onConnectionEstablished(this);
      } catch (Exception ignored) {}
		}
	}

	/**
	 * The connection is closed before listeners hear the reason.
	 */
	public void logout(MsnSession.DisconnectReason reason) {
		closeConnection();
		fireSessionLogout(reason);
	}

	public void closeUnexpected() {
		closeConnection();
		fireConnectionException(new Exception("Unexpected state, closing connection"));
	}

	/**
	 * The lock and isClosing let concurrent callers, such as the reader and the user, shut down
	 * only once. The threads' flags are cleared before the socket closes, so the reader's ended
	 * read is not reported as a second error.
	 */
	public synchronized void closeConnection() {
		if (!isClosing) {
			isClosing = true;
			isAvailable = false;
			msgReader.stopReader();
      msgDispatcher.stopDispatcher();
      msgSender.stopSender();

			try {
				// Shutting down input ends the reader's blocked read.
				socket_.shutdownInput();
			} catch (Exception ignored) {
			}

			try {
				socket_.getOutputStream().flush();
			} catch (Exception ignored) {
			}

			try {
			  // Failures here are ignored so that the socket below still closes.
			  session.getMessenger().getMessengerService().cancelScheduledTimeout();
			  session.getMessenger().stopKeepAlive();
			}
			catch(Exception e) {
			}

			try {
				socket_.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
   * Write MsnMessage to socket connection of this session.
   * The message will be sent on another thread other than the calling thread.
   *
   * @param message
   * @throws IllegalArgumentException
   * @throws IllegalStateException
   */
  public void write(MsnMessage message) throws IllegalArgumentException, IllegalStateException {
    // Returns at once; MsgSender writes the message later on its thread.
    msgSender.sendMsg(message);
  }

  /**
   * Write MsnMessage to socket connection of this session.
   * The message will be sent on the calling thread.
   *
   * @param message
   * @throws IllegalArgumentException
   * @throws IllegalStateException
   *
   * @return false if the message could not be sent
   */
  public boolean blockWrite(MsnMessage message) throws IllegalArgumentException, IllegalStateException {
    // Writes on the caller's thread under the same lock as the sender thread; any exception, from
    // rate control or I/O, becomes false.
    boolean sent = false;
    try {
      sendMessage(message);
      sent = true;
    } catch (Exception ignored) {
    }
    return sent;
  }

  /**
   * The lock keeps each message's bytes together on the stream when the sender thread and
   * blockWrite write at the same time. Listeners are notified before the bytes go out, so a
   * quick reply always finds its request in the session's chain.
   */
  private void sendMessage(MsnMessage message) throws Exception {
    synchronized (this) {
      // checkWait801 runs while the lock is held, so any time it takes also holds back the other
      // writer.
      if (message.isSupportTransactionId()) {
        RateControl801.getInstance().checkWait801(message.getTransactionId());
      }
      // The whole message is built in memory and written in one call, so a failure while building
      // it writes nothing.
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      for (ByteBuffer buf : message.toByteBuffer()) {
        // We can't use buf.array() because the buf may be a readonly one!
        byte[] bsToWrite = new byte[buf.limit()];
        buf.get(bsToWrite, 0, bsToWrite.length);
        output.write(bsToWrite);
      }
      fireMessageSent(message);
      output.writeTo(out_);
      out_.flush();
    }
  }

	/**
	 * Whether the newest message of the chain is an OUT, the command that ends a session.
	 */
	private static boolean endsWithOut(MsnMessageChain chain) {
		// previous() on the chain's iterator gives the newest message; an empty chain gives false.
		MsnMessageIterator newest = chain.iterator();
		if (!newest.hasPrevious()) {
			return false;
		}
		MsnMessage message = newest.previous();
		return message instanceof OutgoingOUT || message instanceof IncomingOUT;
	}

	private class MsgReader extends Thread {

		/**
		 * Cleared by stopReader so that an end of stream or error after a deliberate close is not
		 * reported.
		 */
		boolean isRunning = true;

		public MsgReader() {
			super("Talkdroid Session Message Reader");
		}

		public void stopReader() {
			isRunning = false;
		}

		public void run() {
		  try {
		    if(proxy == null){
		      socket_ = new Socket();
		    }else {
		      socket_ = new Socket(proxy);
		    }

		    SocketAddress socketAddress = new InetSocketAddress(ip, port);
		    // Connect waits up to 15 s. With the 130 s read timeout, a silent server makes read
		    // throw, and the catch below reports that as a connection exception.
		    socket_.connect(socketAddress, 15000);
				socket_.setSoTimeout(130000);
        isAvailable = true;
        in_ = socket_.getInputStream();
	      out_ = socket_.getOutputStream();
	      // Fired only after both streams are set, so listeners can write from inside the
	      // callback.
	      fireConnectionEstablished();
	    }
      catch (Exception e) {
        // A failed connect stops the other threads and reports through onConnectionError, not
        // onConnectionException.
        closeConnection();
        fireOnConnectionError(e);
        return;
      }

			byte[] chunk = new byte[2048];
			// Reads come in 2048-byte chunks into a 65536-byte buffer that grows when needed.
			ByteBuffer readBuffer = ByteBufferUtils.allocate(65536, false);
			int nbReadBytes;
			while (true) {
				try {
					synchronized (readBuffer) {
						nbReadBytes = in_.read(chunk);
						if (nbReadBytes < 0) {
							// The server closed the connection. After this client's OUT, the
							// sign-out that sent it closes and reports; an OUT from the server is
							// handled in closeConnection at the latest and reports its own close.
							// Any other close is a lost connection, as a reset is below, so the
							// reconnect preference applies to it.
							if (isRunning && !endsWithOut(session.getOutgoingMessageChain())) {
								closeConnection();
								if (!endsWithOut(session.getIncomingMessageChain())) {
									fireConnectionException(new IOException("Connection closed by the server"));
								}
							}
							break;
						}
						// Grows when the free space is less than the new bytes: for example, at
						// position 65000 with 2048 bytes read, 536 bytes are free, so capacity
						// increases.
						if (readBuffer.capacity() - readBuffer.position() < nbReadBytes) {
							readBuffer = ByteBufferUtils.increaseCapacity(readBuffer, nbReadBytes);
						}
						// Between reads the buffer is in write mode. After put, flip makes the
						// unread bytes readable, and compact moves the unparsed tail to the front.
						// For example, 300 bytes with 250 parsed leave 50 bytes at the start,
						// position 50.
						readBuffer.put(chunk, 0, nbReadBytes);
						((Buffer) readBuffer).flip();

						recognizeMessageAndDispatch(readBuffer);

						readBuffer.compact();
					}
					// Also exits once stopReader has cleared the flag.
					if (nbReadBytes <= 0 || !isRunning) {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Errors after a deliberate close, such as a closed socket, are not reported.
					if (isRunning) {
						closeConnection();
						fireConnectionException(e);
					}
					break;
				}
			}
		}
	}

	private class MsgDispatcher extends Thread {

		boolean isRunning = true;

		/**
		 * The queue's contents are guarded by its own lock; waiting and notifying use this thread
		 * object's monitor.
		 */
		LinkedList<MsnMessage> queue;

		public MsgDispatcher() {
			super("Talkdroid Session Message Dispatcher");
			queue = new LinkedList<MsnMessage>();
		}

		/**
		 * Both this method and getWork hold the thread object's monitor, so notify wakes a getWork
		 * that is waiting.
		 */
		public synchronized void dispacthMsg(MsnMessage message) {
			synchronized (queue) {
				queue.addLast(message);
			}
			notify();
		}

		/**
		 * The interrupt breaks a waiting getWork. Messages still queued are then delivered on the
		 * caller's thread, so none is dropped.
		 */
		public synchronized void stopDispatcher() {
			isRunning = false;
			interrupt();
			synchronized (queue) {
				while (!queue.isEmpty()) {
					fireMessageReceived(queue.removeFirst());
				}
			}
		}

		private boolean isQueueEmpty() {
			synchronized (queue) {
				return queue.isEmpty();
			}
		}

		private synchronized MsnMessage getWork() throws InterruptedException {
			// The loop rechecks after each wakeup. An interrupt from stopDispatcher throws out to
			// run, which then sees isRunning false.
			while (isQueueEmpty()) {
				wait();
			}
			synchronized (queue) {
				return queue.removeFirst();
			}
		}

		public void run() {
			while (isRunning) {
				try {
					MsnMessage message = getWork();
					fireMessageReceived(message);
				} catch (InterruptedException e) {
				}
			}
		}
	}

  private class MsgSender extends Thread {

    boolean isRunning = true;

    LinkedList<MsnMessage> queue;

    public MsgSender() {
      super("Talkdroid Session Message Sender");
      queue = new LinkedList<MsnMessage>();
    }

    public synchronized void sendMsg(MsnMessage message) {
      synchronized (queue) {
        queue.addLast(message);
      }
      notify();
    }

    /**
     * Messages still queued are written on the caller's thread before closeConnection closes the
     * socket. A failed message is printed and skipped.
     */
    public synchronized void stopSender() {
      isRunning = false;
      interrupt();
      synchronized (queue) {
        while (!queue.isEmpty()) {
          MsnMessage msg = queue.removeFirst();
          try {
            sendMessage(msg);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    }

    private boolean isQueueEmpty() {
      synchronized (queue) {
        return queue.isEmpty();
      }
    }

    private synchronized MsnMessage getWork() throws InterruptedException {
      while (isQueueEmpty()) {
        wait();
      }
      synchronized (queue) {
        return queue.removeFirst();
      }
    }

    public void run() {
      while (isRunning) {
        try {
          MsnMessage message = getWork();

          try {
            sendMessage(message);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        } catch (InterruptedException e) {
        }
      }
    }
  }
}
