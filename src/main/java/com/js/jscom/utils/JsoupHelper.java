/*
 * Jsoup tree utilities: a pre-order search for the first node with a given name, a pre-order
 * flattening of a subtree into a list, and plain-text extraction that puts \r\n breaks before
 * block elements and <br>. Each one walks child nodes recursively from the node it is given and
 * includes that node itself.
 */
package com.js.jscom.utils;

import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Jsoup帮助类
 */
public class JsoupHelper {
    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private JsoupHelper(){}

    /**
     * 根据tag name找到第一个符合的元素
     */
    public static Element findFirstElementByTagName(String tagName,Node node) {
        // A node is checked before its children, so the first match in document order wins.
        if (node.nodeName().equals(tagName)) {
            return (Element) node;
        } else {
            for (int i = 0,childNodeSize = node.childNodeSize(); i<childNodeSize; i++) {
                Element el = findFirstElementByTagName(tagName,node.childNode(i));
                if (el != null) {
                    return el;
                }
            }
        }
        return null;
    }

    
	/**当前元素下所有孩子节点，包括TextNode，以TextNode为最子节点*/
    public static ArrayList<Node> collect(Element first) {
        ArrayList<Node> acc = new ArrayList<Node>();
        collectNodes(first, acc);
        return acc;
    }
    private static void collectNodes(Node node, ArrayList<Node> acc) {
        // The node itself is added first, then each child subtree in order, so the list follows
        // document order.
        acc.add(node);
        for (Node child: node.childNodes()) {
            collectNodes(child, acc);
        }
    }
    
	/**
	 * 获得纯文本，去除所有标签内容，行标签替换成回车符
	 */
	public static String getPlainText(Element element) {
	    StringBuilder accum = new StringBuilder();
	    getPlainText(element,accum);
	    return accum.toString();
	}
	private static void getPlainText(Node node,StringBuilder accum) {
        if (node instanceof TextNode) {
            accum.append(((TextNode) node).text());
        }
	    if (node instanceof Element) {
            Element element = (Element) node;
	        // A break is added only when text already exists and its last char isn't a space, so a
	        // leading block adds nothing: <div>a<p>b</p></div> gives a\r\nb.
	        if (accum.length() > 0 && (element.isBlock() ||((Element) node).tag().getName().equals("br")) && !lastCharIsWhitespace(accum))
	            accum.append("\r\n");
           // A submit input has no text node of its own, so its value attribute is added as its
           // text.
           if ("input".equals(node.nodeName()) && "submit".equals(node.attr("type"))) {
               accum.append(node.attr("value"));
           }
	    }
        for (Node child : node.childNodes()) {
            getPlainText(child,accum);
        }
	}
	public static boolean lastCharIsWhitespace(StringBuilder sb) {
		// Only a plain space counts here; a trailing \r\n or tab does not.
		return sb.length() != 0 && sb.charAt(sb.length() - 1) == ' ';
	}

}
