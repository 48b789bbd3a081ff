/*
 * Fixed-capacity circular queue over OutputBuffer slots supplied by the caller. add copies data
 * into a slot and, once the queue is full, overwrites the oldest entry. take hands back the slot
 * object at head. Every method synchronizes on the instance.
 */
package unnamed;

public final class RingBuffer {
    private final OutputBuffer[] buffer;
    private int head = 0;
    private int capacity;
    public int size;
    
    public RingBuffer(OutputBuffer[] buffer) {
        size = 0;
        this.buffer = buffer;
        capacity = this.buffer.length;
    }
    
    public synchronized boolean isEmpty() {
        if (size == 0) {
            return true;
        }
        return false;
    }

    public synchronized void add(OutputBuffer element) {
        if (element == null)
            return;
        // The write index wraps around. Example: head 3, size 2, capacity 4 gives i = 5, which
        // becomes 1.
        int i = head + size;
        if (i >= capacity) {
            i -= capacity;
        }
        size++;
        // When full, head advances to drop the oldest entry, and size stays at capacity.
        if (size == capacity + 1) {
            head++;
            if (head == capacity) {
                head = 0;
            }
            size--;
        }
        // Every slot in the array must be non-null, since data is copied into an existing object.
        buffer[i].copyFrom(element);
    }

    public synchronized OutputBuffer take() {
        if (size == 0) {
            return null;
        }
        // The returned object is still a slot in the buffer, so a later add can overwrite its
        // contents.
        OutputBuffer e = buffer[head++];
        if (head == capacity) {
            head = 0;
        }
        size--;
        return e;
    }

    /**
     * Synchronized, like the other methods.
     */
    public synchronized void clear() {
        size = 0;
        head = 0;
    }
}
