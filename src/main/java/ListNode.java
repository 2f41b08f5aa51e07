/**
 * Holds next and prev links; reset does nothing here.
 */
public class ListNode {
  public ListNode next;
  public ListNode prev;

  public void reset() {
  }
}
