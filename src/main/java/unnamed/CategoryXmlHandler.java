/*
 * Builds a category tree from SAX events and loads it into the given CategoryList. startElement
 * creates trees, categories, attributes and coded values, and keeps the one being filled in the
 * public current fields. endElement attaches each finished piece to its parent. A nested children
 * element pushes the enclosing category and the four id counters onto two stacks and pops them on
 * close, so each level numbers its categories from 1. The children of a category whose display
 * value is "root" become the list's entries.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class CategoryXmlHandler extends DefaultHandler {
    public CategoryList categories;
    public LabeledString currentTree;
    public Snapshot currentCategory;
    public Attribute currentAttribute;
    public UniqueNameVector attributeList;
    public PairVector valueSink;
    public String currentValueCode;
    /**
     * Categories that enclose the open children elements; finished categories attach to the top
     * one.
     */
    private Stack categoryStack = new Stack();
    /**
     * Counters of the enclosing levels as long[4], in the order extraction, search, free detail,
     * free search.
     */
    private Stack counterStack = new Stack();
    private StringBuffer valueText = new StringBuffer();
    /**
     * Next id given to a category lacking the matching attribute; it is reset to 1 for each tree
     * and each children level.
     */
    public long nextExtractionId;
    public long nextSearchId;
    public long nextFreeSearchId;
    public long nextFreeDetailId;
    private boolean inValue;
    private int depth = 0;

    public CategoryXmlHandler(CategoryList categories) {
        this.categories = categories;
    }

    public final void startDocument() throws SAXException {
        // The list is emptied first, so a parse replaces its entries rather than adding to them.
        this.categories.removeAllElements();
    }

    public final void endDocument() throws SAXException {
    }

    public final void characters(char[] chars, int start, int length) throws SAXException {
        if(this.inValue) {
            // Text inside a value element may arrive in several chunks; they are joined and stored
            // as one pair when the value ends.
            this.valueText.append(chars, start, length);
        }

    }

    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        ++this.depth;
        if(qName.equals("category-tree-list")) {
            return;
        }

        if(qName.equals("category-tree")) {
            this.currentTree  = new LabeledString(attributes.getValue("provider"), attributes.getValue("directory"), attributes.getValue("version"));
            this.currentTree.label = attributes.getValue("country");
            // A country that is absent or not exactly two characters long becomes a single space.
            if(this.currentTree.label == null || this.currentTree.label.length() != 2) {
                this.currentTree.label = " ";
            }

            this.nextExtractionId = 1L;
            this.nextSearchId = 1L;
            this.nextFreeDetailId = 1L;
            this.nextFreeSearchId = 1L;
            return;
        }

        if(qName.equals("category")) {
            this.currentCategory = new Snapshot();
            this.currentCategory.context = this.currentTree;
            this.currentCategory.name  = attributes.getValue("id");
            if(this.currentCategory.name.length() == 0) {
                throw new SAXException(new StringBuffer().append("Incorrect XML Syntax: Start Element: ").append(qName).toString());
            }

            this.currentCategory.label = attributes.getValue("iconId");
            // The id is the default display value until a cat-syn element replaces it.
            this.currentCategory.value = this.currentCategory.name;
            // Given ids are parsed with Integer.parseInt, so non-numeric text throws
            // NumberFormatException.
            long extractionId = attributes.getValue("forExtraction") != null?Integer.parseInt(attributes.getValue("forExtraction")):this.nextExtractionId;
            long searchId = attributes.getValue("forSearch") != null?Integer.parseInt(attributes.getValue("forSearch")):this.nextSearchId;
            long freeDetailId = attributes.getValue("freeDetail") != null?Integer.parseInt(attributes.getValue("freeDetail")):this.nextFreeDetailId;
            long freeSearchId = attributes.getValue("freeSearch") != null?Integer.parseInt(attributes.getValue("freeSearch")):this.nextFreeSearchId;
            // Each counter moves past the id used, given or not.
            if(this.nextExtractionId <= extractionId) {
                this.nextExtractionId = extractionId + 1L;
            }

            // Example: with nextSearchId 1, forSearch="5" yields 5 and moves the counter to 6, so
            // the next category without forSearch gets 6; a later forSearch="3" leaves it at 6.
            if(this.nextSearchId <= searchId) {
                this.nextSearchId = searchId + 1L;
            }

            if(this.nextFreeDetailId <= freeDetailId) {
                this.nextFreeDetailId = freeDetailId + 1L;
            }

            if(this.nextFreeSearchId <= freeSearchId) {
                this.nextFreeSearchId = freeSearchId + 1L;
            }

            this.currentCategory.setValue(SearchFlags.EXTRACTION, extractionId);
            this.currentCategory.setValue(SearchFlags.SEARCH, searchId);
            this.currentCategory.setValue(SearchFlags.FREE_SEARCH, freeSearchId);
            this.currentCategory.setValue(SearchFlags.FREE_DETAIL, freeDetailId);
            return;
        }

        if(qName.equals("children")) {
            // The category being built becomes the parent of the nested ones, and its level's
            // counters are set aside so the nested level starts again at 1.
            this.categoryStack.push(this.currentCategory);
            this.counterStack.push(new long[]{this.nextExtractionId, this.nextSearchId, this.nextFreeDetailId, this.nextFreeSearchId});
            this.nextExtractionId = 1L;
            this.nextSearchId = 1L;
            this.nextFreeDetailId = 1L;
            this.nextFreeSearchId = 1L;
            return;
        }

        if(qName.equals("cat-syn")) {
            this.currentCategory.value = attributes.getValue("display-name");
            if(this.currentCategory.value.length() == 0) {
                throw new SAXException(new StringBuffer().append("Incorrect XML Syntax: Start Element: ").append(qName).toString());
            }
        } else {
            if(qName.equals("attributes")) {
                // Attributes read next go into the current category's own list.
                this.attributeList = this.currentCategory.attributes;
                return;
            }

            if(qName.equals("attribute")) {
                this.currentAttribute = new Attribute();
                this.currentAttribute.name = attributes.getValue("id");
                if(this.currentAttribute.name.length() == 0) {
                    throw new SAXException(new StringBuffer().append("Incorrect XML Syntax: Start Element: ").append(qName).toString());
                }

                String className;
                // A class outside the listed names marks the attribute UNKNOWN and returns before
                // its display value is set; endElement then drops it.
                if((className = attributes.getValue("class")).equals("Boolean")) {
                    this.currentAttribute.valueType = ValueType.BOOLEAN;
                } else if(className.equals("Integer")) {
                    this.currentAttribute.valueType = ValueType.INTEGER;
                } else if(className.equals("Float")) {
                    this.currentAttribute.valueType = ValueType.FLOAT;
                } else if(className.equals("Enumeration")) {
                    this.currentAttribute.valueType = ValueType.ENUM;
                } else if(className.equals("Date")) {
                    this.currentAttribute.valueType = ValueType.DATE;
                } else if(className.equals("Time")) {
                    this.currentAttribute.valueType = ValueType.TIME;
                } else if(className.equals("DateTime")) {
                    this.currentAttribute.valueType = ValueType.DATETIME;
                } else {
                    if(!className.equals("String")) {
                        this.currentAttribute.valueType = ValueType.UNKNOWN;
                        return;
                    }

                    this.currentAttribute.valueType = ValueType.STRING;
                }

                // The id is the default display value until an attr-syn element replaces it.
                this.currentAttribute.value = this.currentAttribute.name;
                return;
            }

            if(qName.equals("attr-syn")) {
                this.currentAttribute.value = attributes.getValue("display-name");
                if(this.currentAttribute.value.length() == 0) {
                    throw new SAXException(new StringBuffer().append("Incorrect XML Syntax: Start Element: ").append(qName).toString());
                }
            } else {
                if(qName.equals("values")) {
                    // Coded values read next go into the current attribute's options.
                    this.valueSink = this.currentAttribute.options;
                    return;
                }

                if(qName.equals("value")) {
                    this.currentValueCode = attributes.getValue("code");
                    if(this.currentValueCode.length() == 0) {
                        throw new SAXException(new StringBuffer().append("Incorrect XML Syntax: Start Element: ").append(qName).toString());
                    }

                    // Clearing the buffer keeps text from the previous value out of this one;
                    // inValue lets characters collect text only inside a value.
                    this.valueText.setLength(0);
                    this.inValue = true;
                }
            }
        }

    }

    public final void endElement(String uri, String localName, String qName) throws SAXException {
        if(!qName.equals("category-tree-list") && !qName.equals("category-tree")) {
            if(qName.equals("category")) {
                // Only leaf categories keep their attributes; a category with children loses them
                // here.
                if(this.currentCategory.children.size() > 0) {
                    this.currentCategory.attributes.removeAllElements();
                }

                Snapshot parent;
                // A category shown as "root" is not stored itself, and its children become the
                // top-level entries. Any other category must lie inside a children element,
                // because its parent is taken from the stack.
                if(this.currentCategory.value.equals("root")) {
                    Vector children = this.currentCategory.children;

                    for(int index = 0; index < children.size(); ++index) {
                        this.categories.addEntry((Snapshot)children.elementAt(index));
                    }
                } else {
                    (parent = (Snapshot)this.categoryStack.pop()).addChild(this.currentCategory);
                    // Pushing the parent back turns the pop into a peek, so later siblings attach
                    // to the same parent.
                    this.categoryStack.push(parent);
                }
            } else if(qName.equals("children")) {
                // Closing children makes the parent current again, so its own endElement acts on
                // it, and restores the counters of its level.
                this.currentCategory = (Snapshot)this.categoryStack.pop();
                long[] counters = (long[])this.counterStack.pop();
                this.nextExtractionId = counters[0];
                this.nextSearchId = counters[1];
                this.nextFreeDetailId = counters[2];
                this.nextFreeSearchId = counters[3];
            } else if(!qName.equals("cat-syn") && !qName.equals("attributes")) {
                if(qName.equals("attribute")) {
                    if(this.currentAttribute.valueType != ValueType.UNKNOWN) {
                        this.attributeList.addUnique(this.currentAttribute);
                    }
                } else if(!qName.equals("attr-syn") && !qName.equals("values")) {
                    if(qName.equals("value")) {
                        // A value with no text is not stored.
                        if(this.valueText.length() > 0) {
                            this.valueSink.addPair(this.currentValueCode, this.valueText.toString());
                        }
                        this.inValue = false;
                    }
                }
            } 
        } 
        --this.depth;
    }
}
