/*
 * Collects digits typed for a channel number and reports the number once input pauses. At creation
 * every known channel number is put into a prefix tree; onNumberInput appends a digit only when
 * the result is still a prefix of some known number, shows it and calls tickle(). onTimeout hands
 * the collected number to every registered listener and clears it. The listener set and the tree
 * are created in onCreate, so addListener, removeListener and onNumberInput need onCreate to have
 * run.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.common.base.Preconditions
import fi.lanrovia.hbx.api.client.R
import java.util.LinkedList

class ChannelNumberInputFragment : AbstractOSDFragment() {
    private var numberTextView: TextView? = null

    private var numberInput = ""
    private var tokenTrie: TokenTrie? = null
    /**
     * A HashSet, so adding the same listener twice registers it once.
     */
    private var listeners: MutableSet<Listener>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listeners = HashSet<Listener>()
        numberInput = ""
        // Built once per onCreate from each channel in channelMediaHolder's list.
        tokenTrie = TokenTrie()
        val trie: TokenTrie = tokenTrie!!
        for (channelMedia in channelMediaHolder.channelMediaList) {
            trie.root.addToken(channelMedia.channelNumber)
        }
    }

    /**
     * Digits that lead nowhere are dropped silently: with numbers 12 and 15, input 1 is kept, then
     * 3 would give 13, which no number starts with, so input stays 1.
     */
    fun onNumberInput(number: String) {
        val input = numberInput + number
        if (tokenTrie!!.root.containsToken(input)) {
            numberInput = input
            numberTextView!!.text = numberInput
            tickle()
        }
    }

    /**
     * Listeners fire only when at least one digit was accepted; afterwards input and display are
     * cleared for the next entry.
     */
    override fun onTimeout() {
        super.onTimeout()
        if (numberInput.length > 0) {
            val selected = numberInput
            for (listener in listeners!!) {
                listener.onChannelSelected(selected)
            }
            numberInput = ""
            numberTextView!!.text = numberInput
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_osd, container, false) as ViewGroup
        numberTextView = view.findViewById(R.id.text_field)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val timeout: Long
        get() = 1000L

    fun addListener(listener: Listener) {
        listeners!!.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners!!.remove(listener)
    }

    /** Prefix tree of the known channel numbers. */
    class TokenTrie {
        val root: TrieNode = TrieNode()

        /**
         * Node of a compressed trie: each node holds a run of characters, and a token is matched
         * by consuming those runs along a path from the root, whose prefix stays empty.
         */
        class TrieNode {
            var prefix = ""
            var children: MutableList<TrieNode>? = null

            // Inserts a token below this node. Example: root empty, add 12 then 15: 12 becomes a
            // child; 15 shares 1 with it, so that child splits into prefix 1 with children 2 and
            // 5. Adding a token already present changes nothing.
            fun addToken(token: String) {
                Preconditions.checkNotNull(token)
                val length = commonPrefixLength(token)
                // A non-empty node sharing no character with the token cannot hold it; parents
                // only descend into children with a shared prefix, and the root's empty prefix
                // never stops here.
                if (prefix.length > 0 && length <= 0) {
                    return
                }
                if (length < prefix.length) {
                    // Split this node at the common prefix: the old remainder and the new token's remainder become children
                    val source = prefix.substring(length)
                    val dest = token.substring(length)
                    prefix = prefix.substring(0, length)
                    val child = TrieNode()
                    child.prefix = source
                    // The old node's children move under the first child so its existing tokens
                    // keep their full paths.
                    child.children = children
                    val sibling = TrieNode()
                    sibling.prefix = dest
                    children = ArrayList<TrieNode>().apply {
                        add(child)
                        add(sibling)
                    }
                } else if (token.length > length) {
                    val source = token.substring(length)
                    val currentChildren = children
                    if (currentChildren != null) {
                        for (child in currentChildren) {
                            val commonPrefixLength = child.commonPrefixLength(source)
                            if (commonPrefixLength > 0) {
                                child.addToken(source)
                                return
                            }
                        }
                    }
                    val child = TrieNode()
                    child.prefix = source
                    if (children == null) {
                        children = LinkedList()
                    }
                    children!!.add(child)
                }
            }

            // True when the token is a prefix of any stored token, not only a whole one; with 12
            // and 15 stored, 1 and 12 match while 13 fails at both children of 1.
            fun containsToken(token: String): Boolean {
                val length = commonPrefixLength(token)
                if (prefix.length > 0 && length <= 0) {
                    return false
                }
                // Token ended inside this node's prefix: 1 against node 123 matches, while 124
                // fails because a character is left over.
                if (length < prefix.length) {
                    return token.length - length == 0
                }
                // Past the checks above, the whole node prefix has matched.
                Preconditions.checkState(length == prefix.length)
                if (token.length > length) {
                    val source = token.substring(length)
                    if (children != null) {
                        for (child in children!!) {
                            if (child.containsToken(source)) {
                                return true
                            }
                        }
                    }
                    return false
                }
                return token.length - length == 0
            }

            // Counts matching leading characters, capped at the shorter string: prefix 12 against
            // 15 gives 1, against 1 gives 1, against 123 gives 2.
            fun commonPrefixLength(s: String?): Int {
                Preconditions.checkNotNull(s)
                val length = prefix.length
                for (i in 0 until length) {
                    if (i >= s!!.length) {
                        return i
                    } else if (prefix[i] != s[i]) {
                        return i
                    }
                }
                return prefix.length
            }
        }
    }

    interface Listener {
        fun onChannelSelected(channelNumber: String?)
    }
}
