package edu.pelvolix.kbs.routing;

import com.vividsolutions.jts.geom.Point;

import edu.pelvolix.kbs.geo.GeoUtil;

import nu.xom.Element;

/**
 * Point of Interest.
 */
public class PointOfInterest extends FeatureOfInterest {

    /**
     * Default city.
     */
    public static String DefaultCity = "Wien";

    /**
     * Street of the POI Address.
     */
    public String Street;

    /**
     * House number of the POI Address.
     */
    public String HouseNr;

    /**
     * City of the POI Address.
     */
    public String City;

    /**
     * Postal code.
     */
    public String PostCode;

    /**
     * Phone number.
     */
    public String Phone;

    /**
     * EMail address.
     */
    public String Email;

    /**
     * URL - Web link.
     */
    public String Url;

    /**
     * The Source - numeric code of OSM, OGD or Falter.
     */
    public String Source;

    /**
     * The Constant SourceOSM.
     */
    public static String SourceOSM = "OSM";

    /**
     * The Constant SourceOGD.
     */
    public static String SourceOGD = "OGD Wien";

    /**
     * The Constant SourceFalter.
     */
    public static String SourceFalter = "Falter";

    /**
     * The description.
     */
    public String Description;

    /**
     * The opening times.
     */
    public String OpeningTimes;

    /**
     * The categories of the poi.
     */
    public String Categories;

    /**
     * Instantiates a new empty POI.
     */
    public PointOfInterest() {
    }

    /**
     * Instantiates a new POI.
     *
     * @param poiId the POI id
     * @param name  the name
     * @param pointX the point's X-Coordinate
     * @param pointY the point's Y-Coordinate
     * @param geoID the SRID of the coordinate
     */
    public PointOfInterest(String poiId, String name, String pointX, String pointY, int geoID) {
        this.Name = name;
        this.Id = poiId;
        this.mLocPoint = GeoUtil.createPoint(pointX, pointY, geoID,false);
    }

    /**
     * Instantiates a new point of interest.
     *
     * @param poiId the POI id
     * @param name the name of the POI
     * @param loc   the location - a GML point
     */
    public PointOfInterest(String poiId, String name, Point loc) {
        this.Name = name;
        this.Id = poiId;
        // The given Point reference is stored as is.
        this.mLocPoint = loc;
    }

    /* (non-Javadoc)
     * @see edu.pelvolix.kbs.routing.FeatureOfInterest#toCoord(boolean)
     */
    @Override
    public String toCoord(boolean switchXY) {
        return GeoUtil.pointToCoord(mLocPoint, switchXY, ',');
    }

    /* (non-Javadoc)
     * @see edu.pelvolix.kbs.routing.FeatureOfInterest#serializeToElement(java.lang.String)
     */
    @Override
    public Element serializeToElement(String alternateName) {
        // Child order is the base elements, then street, place, phone, email, url, source,
        // description, opening and categories.
        Element root = super.serializeToElement(alternateName);

        if (Street != null) {
            Element ele = new Element("tuw:street", RouteResults.TU_Namespace);
            String street = Street;
            // HouseNr is output only together with Street, for example "Karlsplatz" plus "13"
            // gives "Karlsplatz 13".
            if (HouseNr != null) street = street + " " + HouseNr;
            ele.appendChild(street);
            root.appendChild(ele);
            // This writes the default into the field itself, so after one call with a Street, City
            // stays "Wien" for every later reader.
            if (City == null) City = DefaultCity;
        }
        if (City != null) {
            Element ele = new Element("tuw:place", RouteResults.TU_Namespace);
            // PostCode is output only when a City is present, giving for example "1040 Wien".
            if (PostCode != null)
                ele.appendChild(PostCode + " " + City);
            else
                ele.appendChild(City);
            root.appendChild(ele);
        }
        if (Phone != null) {
            Element tel = new Element("tuw:phone", RouteResults.TU_Namespace);
            tel.appendChild(Phone);
            root.appendChild(tel);
        }
        if (Email != null) {
            Element mail = new Element("tuw:email", RouteResults.TU_Namespace);
            mail.appendChild(Email);
            root.appendChild(mail);
        }
        if (Url != null) {
            Element url = new Element("tuw:url", RouteResults.TU_Namespace);
            url.appendChild(Url);
            root.appendChild(url);
        }
        if (Source != null) {
            Element url = new Element("tuw:source", RouteResults.TU_Namespace);
            // Source must be an integer string, otherwise NumberFormatException is thrown. The
            // ranges are 100–199 for OSM, 200–299 for OGD Wien and 300–399 for Falter. For
            // example, "205" gives "OGD Wien", and "42" gives an empty tuw:source.
            int srcInt = Integer.parseInt(Source);
            String srcText = "";
            if ((srcInt >= 100) && (srcInt < 200)) srcText = SourceOSM;
            if ((srcInt >= 200) && (srcInt < 300)) srcText = SourceOGD;
            if ((srcInt >= 300) && (srcInt < 400)) srcText = SourceFalter;
            url.appendChild(srcText);
            root.appendChild(url);
        }
        // This Description is a separate field that hides FeatureOfInterest.Description. The base
        // call above emits tuw:desc from the base field, and this block emits tuw:description from
        // this one.
        if (Description != null) {
            Element desc = new Element("tuw:description", RouteResults.TU_Namespace);
            desc.appendChild(Description);
            root.appendChild(desc);
        }
        if (OpeningTimes != null) {
            Element ot = new Element("tuw:opening", RouteResults.TU_Namespace);
            ot.appendChild(OpeningTimes);
            root.appendChild(ot);
        }
        if (Categories != null) {
            Element cat = new Element("tuw:categories", RouteResults.TU_Namespace);
            cat.appendChild(Categories);
            root.appendChild(cat);
        }
        return root;
    }
}
