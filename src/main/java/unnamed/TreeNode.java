/*
 * Forms a tree of nodes linked by first-child, last-child and next-sibling pointers; each node
 * carries a type byte and an attribute array in the SharedByteBuffer entry layout. Child edits
 * relink these pointers in place, and the traversal helpers walk depth-first, using parent links
 * to climb back up. New attributes go through one static buffer shared by all nodes: getBuffer
 * loads this node's data and takes ownership, putValue appends, and setData copies the result out
 * and releases ownership, so other threads block until that sequence ends. Existing fixed-size
 * values are overwritten in place instead.
 */
package unnamed;

public class TreeNode
{
  public byte nodeType;
  /**
   * Encoded attribute entries, or null when the node has none.
   */
  public byte[] data;
  public TreeNode firstChild;
  public TreeNode lastChild;
  public TreeNode nextSibling;
  public TreeNode parent;
  
  public TreeNode() {};
  
  public TreeNode(byte nodeType)
  {
    this.nodeType = nodeType;
  }
  
  public final void appendChild(TreeNode newChild)
  {
    if (newChild != null)
    {
      newChild.parent = this;
      // An empty child list has both ends null; otherwise the new child is linked after the
      // current last child.
      if ((this.firstChild == null) && (this.lastChild == null))
      {
        this.lastChild = newChild;
        this.firstChild = newChild;
      }
      else
      {
        this.lastChild.nextSibling = newChild;
        this.lastChild = newChild;
      }
    }
  }
  
  /**
   * Unlinks child when it is a direct child and otherwise changes nothing. The removed node's own
   * parent and nextSibling fields keep their values.
   */
  public final void removeChild(TreeNode child)
  {
    TreeNode prev = null;TreeNode node = this.firstChild;
    while ((node != child) && (node != null))
    {
      prev = node;
      node = node.nextSibling;
    }
    if (node != null) {
      if (prev == null)
      {
        // The child was first: if it was also last, the list becomes empty; otherwise the second
        // child becomes first.
        if (this.lastChild == child)
        {
          this.lastChild = null;
          this.firstChild = null;
        }
        else
        {
          this.firstChild = this.firstChild.nextSibling;
        }
      }
      else
      {
        prev.nextSibling = child.nextSibling;
        if (this.lastChild == child) {
          this.lastChild = prev;
        }
      }
    }
  }
  
  public void replaceChild(TreeNode oldChild, TreeNode newChild)
  {
    // Detaching newChild first keeps its old list consistent and stops a same-parent removal from
    // undoing the relinking below.
    if (newChild.parent != null) {
      newChild.parent.removeChild(newChild);
    }
    TreeNode prev = null;TreeNode node = this.firstChild;
    while ((node != oldChild) && (node != null))
    {
      prev = node;
      node = node.nextSibling;
    }
    if (prev == null) {
      this.firstChild = newChild;
    } else {
      prev.nextSibling = newChild;
    }
    if (this.lastChild == oldChild) {
      this.lastChild = newChild;
    }
    // newChild takes over oldChild's successor, so the rest of the list stays attached.
    newChild.nextSibling = oldChild.nextSibling;
    newChild.parent = this;
  }
  
  /**
   * Exchanges the positions of two children of this node after finding each one's predecessor.
   * Adjacent pairs need their own branch, because there one node's predecessor is the other node,
   * and swapping successors directly would link a node to itself.
   */
  public void swapChildren(TreeNode a, TreeNode b)
  {
    TreeNode aPrev = null;TreeNode bPrev = null;
    TreeNode node = this.firstChild;
    while ((node != a) && (node != null))
    {
      aPrev = node;
      node = node.nextSibling;
    }
    node = this.firstChild;
    while ((node != b) && (node != null))
    {
      bPrev = node;
      node = node.nextSibling;
    }
    // A predecessor link is set only when that predecessor is not the other node being swapped;
    // the branch below handles the adjacent cases.
    if ((aPrev != null) && (aPrev != b)) {
      aPrev.nextSibling = b;
    }
    if ((bPrev != null) && (bPrev != a)) {
      bPrev.nextSibling = a;
    }
    TreeNode tmp;
    if (a.nextSibling == b)
    {
      tmp = b.nextSibling;
      b.nextSibling = a;
      a.nextSibling = tmp;
    }
    else if (b.nextSibling == a)
    {
      tmp = a.nextSibling;
      a.nextSibling = b;
      b.nextSibling = tmp;
    }
    else
    {
      tmp = a.nextSibling;
      a.nextSibling = b.nextSibling;
      b.nextSibling = tmp;
    }
    TreeNode first = this.firstChild;
    TreeNode last = this.lastChild;
    // first and last are read before any update, so each end is compared against the list as it
    // was.
    if (a == first)
    {
      this.firstChild = b;
    }
    else if (a == last)
    {
      this.lastChild = b;
    }
    if (b == first)
    {
      this.firstChild = a;
      return;
    }
    if (b == last) {
      this.lastChild = a;
    }
  }
  /**
   * One buffer shared by every node; its owner check keeps threads from interleaving their
   * appends.
   */
  private static final SharedByteBuffer buffer = new SharedByteBuffer(100);
  
  public final void setData(SharedByteBuffer buffer)
  {
    this.data = buffer.toByteArray();
  }
  
  /**
   * Appends a new entry when key is absent and otherwise overwrites the existing value in place.
   * Example: key 0x8003 on a node with no data appends 10 bytes, the 2-byte key and an 8-byte
   * value.
   */
  public final void putLong(short key, long value)
  {
    if (findKey(key) == -1)
    {
      // getBuffer takes ownership of the shared buffer and setData releases it, so both must run
      // in this order on the same thread.
      SharedByteBuffer buff = getBuffer().putValue(key, value);
      setData(buff);
    }
    else
    {
      updateLong(key, value);
    }
  }
  
  public final void updateLong(short key, long value)
  {
    if (this.data != null) {
      SharedByteBuffer.writeValue(key, value, this.data);
    }
  }
  
  public final SharedByteBuffer getBuffer()
  {
    buffer.setBytes(this.data);
    return buffer;
  }
  
  public final int findKey(short key)
  {
    if (this.data != null) {
      return SharedByteBuffer.findAttribute(key, this.data, this.data.length);
    }
    return -1;
  }
  
  public final String getString(short key, String defaultValue)
  {
    if (this.data != null) {
      return SharedByteBuffer.readUtf8OrDefault(key, this.data, defaultValue);
    }
    return defaultValue;
  }
  
  public final int getInt(short key, int defaultValue)
  {
    if (this.data != null) {
      return SharedByteBuffer.readInt(key, defaultValue, this.data);
    }
    return defaultValue;
  }
  
  public final int getIntOrDefault(short key, int defaultValue)
  {
    if (this.data != null) {
      return SharedByteBuffer.readIntOrDefault(key, this.data, defaultValue);
    }
    return defaultValue;
  }
  
  public final long getLongOrDefault(short key, long defaultValue)
  {
    if (this.data != null) {
      return SharedByteBuffer.readLongOrDefault(key, this.data, defaultValue);
    }
    return defaultValue;
  }
  
  /**
   * Returns the pre-order successor of node: its first child, else the next sibling of node or of
   * its nearest ancestor that has one; null ends the walk. Only node is used, not this.
   */
  public final TreeNode getNextDepthFirst(TreeNode node)
  {
    if (node.firstChild != null) {
      return node.firstChild;
    }
    return getNextSibling(node);
  }
  
  public final TreeNode getNextSibling(TreeNode node)
  {
    if (node.nextSibling != null) {
      return node.nextSibling;
    }
    node = node.parent;
    while (node != null)
    {
      if (node.nextSibling != null) {
        return node.nextSibling;
      }
      node = node.parent;
    }
    return null;
  }
  
  /**
   * Drops only the list ends; the former children keep their parent and sibling links.
   */
  public final void clearChildren()
  {
    this.firstChild = null;
    this.lastChild = null;
  }
  
  /**
   * Follows first children down to a node without children, which may be this node.
   */
  public final TreeNode getFirstLeaf()
  {
    if (this.firstChild != null) {
      return this.firstChild.getFirstLeaf();
    }
    return this;
  }
  
  /**
   * If the parent is a MarkupPage, its onHide runs before the link is cleared.
   */
  public final void releaseParent()
  {
    if ((this.parent instanceof MarkupPage)) {
      ((MarkupPage)this.parent).onHide();
    }
    this.parent = null;
  }
}
