/*
 * Doubly linked list of ListNodes, chained through their next and prev fields, so a node sits in
 * one list at a time. count is kept by add, addFirst, insertBefore and remove only; code that
 * relinks head and tail by hand (TileMap's sorts) leaves it as it was.
 */
public final class NodeList {
  public ListNode head;
  public ListNode tail;
  public int count;

  public final void add(ListNode node) {
    node.next = null;
    node.prev = tail;
    if (tail != null) {
      tail.next = node;
    } else {
      head = node;
    }
    tail = node;
    count++;
  }

  public final void addFirst(ListNode node) {
    node.prev = null;
    node.next = head;
    if (head != null) {
      head.prev = node;
    } else {
      tail = node;
    }
    head = node;
    count++;
  }

  public final void insertBefore(ListNode node, ListNode before) {
    node.next = before;
    node.prev = before.prev;
    if (before.prev != null) {
      before.prev.next = node;
    } else {
      head = node;
    }
    before.prev = node;
    count++;
  }

  public final void remove(ListNode node) {
    if (node.prev != null) {
      node.prev.next = node.next;
    } else {
      head = node.next;
    }
    if (node.next != null) {
      node.next.prev = node.prev;
    } else {
      tail = node.prev;
    }
    node.next = null;
    node.prev = null;
    count--;
  }

  public final ListNode removeFirst() {
    ListNode node = head;
    remove(node);
    return node;
  }

  public final ListNode removeLast() {
    ListNode node = tail;
    remove(node);
    return node;
  }

  public final boolean isEmpty() {
    return head == null;
  }

  public final void clear() {
    head = null;
    tail = null;
    count = 0;
  }
}
