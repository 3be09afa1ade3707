package edu.pelvolix.kbs.routing;

import com.vividsolutions.jts.geom.Geometry;

import edu.pelvolix.kbs.util.Util;

import java.io.IOException;
import java.util.ArrayList;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The Route.
 */
public abstract class Route {
    /**
     * The name space of AIT (RIS).
     */
    public static String AIT_Namespace = "http://www.ait.ac.at/ariadne/gml/1.0";

    /**
     * The name space of GML.
     */
    public static String GML_Namespace = "http://www.opengis.net/gml/3.2";

    /**
     * The route GML id.
     */
    public String Id;

    /**
     * The route means of transport - the ID's from which the route is assembled.
     */
    public String Mode = "";

    /**
     * The route means of transport sequence - the order the ID's from which the route is assembled.
     */
    public String ModeSequence = "";

    /**
     * The time the route takes.
     */
    public double Time;

    /**
     * The start time.
     */
    public String StartTime = "";

    /**
     * The distance of the route.
     */
    public double Distance;

    /**
     * The number of changes of the route.
     */
    public int Changes;

    /**
     * The route is recommended.
     */
    public boolean Recommended;

    /**
     * The route elements.
     */
    protected ArrayList<Geometry> mElements = new ArrayList<Geometry>();

    /**
     * The POI assigned to the Route.
     */
    protected PointOfInterest mAssignedPOI;

    /**
     * The Id of the source point.
     */
    public int FromId;

    /**
     * The Id of the target point.
     */
    public String ToId;

    /**
     * The Raw xml of the Route.
     */
    public String rawXML;


    /**
     * Assign one of the POI's to the Route.
     *
     * @param pois the POI list
     */
    public void assignPOI(ArrayList<PointOfInterest> pois) {

    }


    /**
     * Gets the route elements in GML as geometries.
     *
     * @return the elements
     */
    public ArrayList<Geometry> getElements() {
        return mElements;
    }

    /**
     * Gets the assigned POI.
     *
     * @return the POI
     */
    public PointOfInterest getPOI() {
        return mAssignedPOI;
    }

    /**
     * Gets the mode sequence abbreviated to single characters in one word.
     *
     * @return the mode sequence short
     */
    public String getModeSequenceShort() {
        // Commas go first and each mode name shrinks to one letter, so for example
        // "FOOT,PUBLIC,FOOT" becomes "FPF".
        return this.ModeSequence.replace(",", "").replace("FOOT", "F").replace("PUBLIC", "P").replace("CAR", "C").replace("BIKE", "B").replace("TO", "").replace("VIA", "V");
    }

    /**
     * Sets the assigned POI and marks the POI as assigned.
     *
     * @param val the new POI
     */
    public void setPOI(PointOfInterest val) {
        mAssignedPOI = val;
        // val must not be null; otherwise mAssignedPOI is already set to null when the
        // NullPointerException is thrown.
        val.RouteAssigned = true;
    }

    /**
     * Represents the route element by xml.
     *
     * @param alternateName the alternate name for the POI, if this is empty
     * @return the element
     */
    public Element serializeToElement(String alternateName) {
        Element root = new Element("tuw:route", RouteResults.TU_Namespace);
        Attribute id = new Attribute("id", Id);
        root.addAttribute(id);
        Element mots = new Element("tuw:mode", RouteResults.TU_Namespace);
        mots.appendChild(this.Mode);
        root.appendChild(mots);
        Element motsSeq = new Element("tuw:sequence", RouteResults.TU_Namespace);
        motsSeq.appendChild(this.ModeSequence);
        root.appendChild(motsSeq);
        Element start = new Element("tuw:startTime", RouteResults.TU_Namespace);
        start.appendChild(this.StartTime);
        root.appendChild(start);
        Element time = new Element("tuw:time", RouteResults.TU_Namespace);
        time.appendChild(Double.toString(Time));
        root.appendChild(time);
        Element dist = new Element("tuw:distance", RouteResults.TU_Namespace);
        dist.appendChild(Double.toString(Distance));
        root.appendChild(dist);

        // The recommendation is written as an empty marker element.
        if (this.Recommended) {
            Element rec = new Element("tuw:recommendedRoute", RouteResults.TU_Namespace);
            root.appendChild(rec);
        }
        if (this.mAssignedPOI != null) {
            // The POI element is appended last, after the route's own data.
            Element poi = mAssignedPOI.serializeToElement(alternateName);
            root.appendChild(poi);
        }
        return root;
    }

    /**
     * Fills details from the parsed route xml (meta-data).
     *
     * @param xml the XML
     * @param modFunction the edge function added to the mode sequence
     * @param poiName the POI name (log)
     * @return true, if successful
     */
    public boolean fillDetails(String xml, String modFunction, String poiName) {
        Element root = null;
        // rawXML is stored before parsing, so it holds the input even when false is returned.
        rawXML = xml;
        String modTemp;
        try {
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Builder parser = new Builder(xmlReader);
            Document doc = parser.build(xml, AIT_Namespace);
            root = doc.getRootElement();
        } catch (ParsingException ex) {
            // Only a parse error logs poiName, and any failure leaves all fields except rawXML
            // unchanged.
            System.out.println("Parsing Error of: " + poiName + ": " + ex.toString());
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } catch (SAXException ex) {
            ex.printStackTrace();
            return false;
        }
        // The input must contain routeMetaData; without it, the first lookup on metaData throws
        // NullPointerException.
        Element metaData = root.getFirstChildElement("routeMetaData", AIT_Namespace);
        Element el1 = root.getFirstChildElement("RouteName", AIT_Namespace);
        if (el1 != null)
            this.Id = el1.getValue();
        Element el6 = root.getFirstChildElement("recommendedRoute", AIT_Namespace);
        if (el6 != null)
            this.Recommended = true;

        el1 = metaData.getFirstChildElement("from", AIT_Namespace);
        // FromId is parsed to int, while ToId keeps its text, and both are set only when the value
        // is numeric.
        if (el1 != null && Util.isNumeric(el1.getValue()))
            this.FromId = Integer.valueOf(el1.getValue());
        el1 = metaData.getFirstChildElement("to", AIT_Namespace);
        if (el1 != null && Util.isNumeric(el1.getValue()))
            this.ToId = el1.getValue();
        Element el3a;
        Attribute at1;

        // Mode is appended to and never reset, so a second call adds onto the first result. A mode
        // element without a mode attribute still adds its comma, giving for example "FOOT,".
        Element el1b = metaData.getFirstChildElement("modesOfTransport", AIT_Namespace);
        if (el1b != null) {
            Elements el1c = el1b.getChildElements("modeOfTransport", AIT_Namespace);
            for (int i = 0; i < el1c.size(); i++) {
                if (i > 0) {
                    this.Mode += ",";
                }
                el3a = el1c.get(i);
                at1 = el3a.getAttribute("mode");
                if (at1 != null) {
                    this.Mode += at1.getValue();
                }
            }
        }

        el3a = metaData.getFirstChildElement("routingConfiguration", AIT_Namespace);
        if (el3a != null) {
            at1 = el3a.getAttribute("configurationID");
            Element el3b = el3a.getFirstChildElement("routeWeight", AIT_Namespace);
            // Time and StartTime are taken only when the configuration is "TravelTime1", and a
            // non-numeric routeWeight throws NumberFormatException.
            if (at1 != null && at1.getValue().equals("TravelTime1"))
                if (el3b != null)
                    this.Time = Double.valueOf(el3b.getValue());
            el3b = el3a.getFirstChildElement("startTime", AIT_Namespace);
            if (at1 != null && at1.getValue().equals("TravelTime1"))
                if (el3b != null)
                    this.StartTime = el3b.getValue();
        }

        el3a = metaData.getFirstChildElement("scoringConfigurations", AIT_Namespace);
        if (el3a != null) {
            // Only the first scoringConfiguration is looked at, and Distance is set only when it
            // is "Distance2".
            el3a = el3a.getFirstChildElement("scoringConfiguration", AIT_Namespace);
            if (el3a != null) {
                at1 = el3a.getAttribute("configurationID");
                Element el3b = el3a.getFirstChildElement("routeWeight", AIT_Namespace);
                if (at1 != null && at1.getValue().equals("Distance2"))
                    if (el3b != null)
                        this.Distance = Double.valueOf(el3b.getValue());
            }
        }

        String modSave = null;
        // Edges are read only from featureMember elements in the GML 3.2 namespace, in document
        // order.
        Elements features = root.getChildElements("featureMember", GML_Namespace);
        for (int i = 0; i < features.size(); i++) {
            el1 = features.get(i).getFirstChildElement("Edge", AIT_Namespace);
            if (el1 == null) {
                continue;
            }
            at1 = el1.getAttribute("modeOfTransportRef");
            if (at1 != null) {
                modTemp = at1.getValue();
                // Consecutive edges with the same ref collapse into one entry, and the first three
                // characters are dropped, so "xyzFOOT" contributes "FOOT". A ref of three or fewer
                // characters adds nothing but still updates modSave.
                if (!modTemp.equals(modSave) && modTemp.length() > 3) {
                    if (ModeSequence.length() > 0)
                        ModeSequence += ",";
                    ModeSequence += modTemp.substring(3);
                }
                modSave = modTemp;
            }
            el1 = el1.getFirstChildElement("function", AIT_Namespace);
            if (el1 != null) {
                modTemp = el1.getValue();
                // The match ignores case, but modFunction is appended as passed.
                if (modTemp.equalsIgnoreCase(modFunction)) {
                    if (this.ModeSequence.length() > 0)
                        this.ModeSequence += ",";
                    this.ModeSequence += modFunction;
                    // modSave is reset so that the same mode after a function edge is listed
                    // again, for example "FOOT,<function>,FOOT".
                    modSave = null;
                }
            }
        }
        return true;
    }


    /**
     * Fill extra details from the parsed route xml (meta-data).
     *
     * @param metaData the meta data
     */
    public void fillExtraDetails(Element metaData) {

    }

}
