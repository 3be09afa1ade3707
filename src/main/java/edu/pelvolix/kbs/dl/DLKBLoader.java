/*
 * Loads one OWL ontology file into an OWLAPI manager and answers queries over it as short prefixed
 * names, each built from a SemSearch namespace prefix, a colon and the IRI fragment. loadKB must
 * run and succeed first, because every query reads the loaded ontology field. Concept, role and
 * individual lists come straight from the ontology signature. Label lists pair a short name with
 * each rdfs:label literal. The walks over superclasses, subclasses and object-role domains and
 * ranges fill a map supplied by the caller and keyed by short name, and that map doubles as the
 * visited set that stops cycles.
 */
package edu.pelvolix.kbs.dl;

import edu.pelvolix.kbs.search.SemSearch;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.javatuples.Pair;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.OWLOntologyCreationIOException;
import org.semanticweb.owlapi.io.UnparsableOntologyException;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.UnloadableImportException;

public class DLKBLoader {
	protected DLKB mKB;
	protected boolean mIsConsistent = true;
	
	/**
	 * Static fields are set when the class initializes, before any instance initializer runs, so
	 * LabelIriString already holds its value here even though it is declared further down.
	 */
	protected IRI mLabelIRI = IRI.create(LabelIriString);
	protected OWLOntology mOntoTBox;
	/**
	 * Each loader instance creates its own manager.
	 */
	OWLOntologyManager mManager = OWLManager.createOWLOntologyManager();
	
	protected static String LabelIriString = "http://www.w3.org/2000/01/rdf-schema#label";

	
	public DLKBLoader() {

	}
	
	public DLKBLoader(DLKB kb) {
		this();
		mKB = kb;
	}
	
	/**
	 * Loads the file once; while an ontology is held, later calls return at once. Any creation
	 * failure is printed and leaves mOntoTBox null, so a later call tries again and the query
	 * methods have no ontology to read until one succeeds.
	 */
	public void loadKB(String uriTBox) {
		if (mOntoTBox != null)
			return;
			
		try {
			
			// The argument is used as a local file path, not parsed as a URI.
			File fileT = new File(uriTBox);
			mOntoTBox = mManager.loadOntologyFromOntologyDocument(fileT);
		} catch (OWLOntologyCreationIOException e) {
			// Each failure is only printed. The specific exceptions are caught before the general
			// OWLOntologyCreationException, which Java requires for those catches to be reachable,
			// though all four branches act alike.
			e.printStackTrace();
		} catch (UnparsableOntologyException e) {
			e.printStackTrace();
		} catch (UnloadableImportException e) {
			e.printStackTrace();
		} catch (OWLOntologyCreationException e) {
			e.printStackTrace();
		}

	}
	
	public Set<OWLNamedIndividual> getIndividuals(){
		return mOntoTBox.getIndividualsInSignature();
	}
	
	public ArrayList<Pair<String, String>> getConceptAssertions(){
		ArrayList<Pair<String, String>> results = new ArrayList<Pair<String, String>>();
		
		// The true flag includes the imports closure, so class assertions made in imported
		// ontologies are listed too.
		for(OWLClassAssertionAxiom assertion: mOntoTBox.getAxioms(AxiomType.CLASS_ASSERTION, true)){
			// A type given as an anonymous class expression has no short name and is skipped.
			if(assertion.getClassExpression().isAnonymous())
				continue;
			OWLNamedIndividual indiv = assertion.getIndividual().asOWLNamedIndividual();
			
			String conceptUri = getShortUriForConcept(assertion.getClassExpression());
			
			// Individuals get the ABox prefix while concepts get the TBox prefix, so the same
			// fragment gives a different short name in each.
			String indUri = SemSearch.DefaultNamespacePrefixABox+":"+indiv.getIRI().getFragment();
			System.out.println("C: "+conceptUri+" I: "+indUri);
			// Each pair is (individual, concept), so an individual asserted into two named classes
			// gives two pairs.
			results.add(new Pair<String, String>(indUri, conceptUri));
		}
		
		return results;
	}
	
	public Set<OWLClass> getTBoxConcepts(){
		return mOntoTBox.getClassesInSignature();
	}
	
	public Set<OWLObjectProperty> getTBoxObjectRoles(){
		return mOntoTBox.getObjectPropertiesInSignature();
	}
	
	/**
	 * Returns only named domains; a domain given as an intersection or other anonymous expression
	 * is dropped.
	 */
	public ArrayList<String> getDomainsOfObjectRole(OWLObjectProperty role){	
		ArrayList<String> returns = new ArrayList<String>();
		
		Set<OWLClassExpression> domains = role.getDomains(mOntoTBox);
		
		for(OWLClassExpression concept: domains){
			if(!concept.isAnonymous()){
				String conceptUri = getShortUriForConcept(concept);
				returns.add(conceptUri);
			}
		}
		
		return returns;
	}
	
	/**
	 * Lists each named range at level 0, followed by all its named subclasses with their depth
	 * below it. For range A with subclass B, whose own subclass is C, the result is (A,0), (B,1),
	 * (C,2). Each range gets a fresh map, so a class under two ranges appears once per range, and
	 * the subclass entries come in HashMap order, not depth order.
	 */
	public ArrayList<Pair<String,Integer>> getRangesOfObjectRole(OWLObjectProperty role){
		ArrayList<Pair<String,Integer>> returns = new ArrayList<Pair<String,Integer>>();
		
		// Holds the role's range expressions, read from axioms in the loaded ontology.
		Set<OWLClassExpression> domains = role.getRanges(mOntoTBox);
		
		for(OWLClassExpression concept: domains){
			if(!concept.isAnonymous()){
				OWLClass conceptTemp = concept.asOWLClass();
				String conceptUri = getShortUriForConcept(conceptTemp);
				Pair<String,Integer> firstConcept = new Pair<String,Integer>(conceptUri, 0);
				returns.add(firstConcept);
				
				HashMap<String, Integer> subConcepts = new HashMap<String, Integer>();
				getConnectedSubConceptUris(subConcepts, conceptTemp, 0);

				for(Map.Entry<String, Integer> value : subConcepts.entrySet()){
					Pair<String,Integer> subConcept = new Pair<String,Integer>(value.getKey(), value.getValue());
					returns.add(subConcept);
				}
				
			}
		}
		
		return returns;
	}
	

	
	/**
	 * Collects every named ancestor as a key with a null value, following each named superclass
	 * upward. Anonymous superclass expressions are neither added nor followed, and an ancestor
	 * already collected is not followed again, which ends subclass cycles.
	 */
	public void getSuperConceptUris(HashMap<String, String> results, OWLClass startConcept){		
		// Only superclasses asserted in the loaded ontology are read; no reasoner is involved.
		Set<OWLClassExpression> superConcepts = startConcept.getSuperClasses(mOntoTBox);
		
		for(OWLClassExpression superCo : superConcepts){
			if(!superCo.isAnonymous()){
				String conceptUri = getShortUriForConcept(superCo);
				if(results.containsKey(conceptUri))
					continue;
				results.put(conceptUri, null);
				getSuperConceptUris(results, superCo.asOWLClass());
			}
		}
	}

	/**
	 * Calls asOWLClass, so the expression must be a named class; the callers shown test
	 * isAnonymous first. An IRI ending in #Hotel becomes the TBox prefix, a colon and Hotel.
	 */
	public String getShortUriForConcept(OWLClassExpression concept){
		OWLClass conceptTemp = concept.asOWLClass();
		return SemSearch.DefaultNamespacePrefixTBox+":"+conceptTemp.getIRI().getFragment();
	}
	
	public String getShortUriForConcept(OWLClass concept){
		return SemSearch.DefaultNamespacePrefixTBox+":"+concept.getIRI().getFragment();
	}
	
	public String getShortUriForObjectRole(OWLObjectProperty objRole){
		return SemSearch.DefaultNamespacePrefixTBox+":"+objRole.getIRI().getFragment();
	}
	
	public String getShortUriForDataRole(OWLDataProperty dataRole){
		return SemSearch.DefaultNamespacePrefixTBox+":"+dataRole.getIRI().getFragment();
	}
	
	/**
	 * Individuals use the ABox prefix, unlike every other short-name helper here.
	 */
	public String getShortUriForIndividual(OWLNamedIndividual namedIndiv){
		return SemSearch.DefaultNamespacePrefixABox+":"+namedIndiv.getIRI().getFragment();
	}
	
	/**
	 * Adds what is reachable over object roles from each named ancestor of startConcept, but not
	 * from startConcept itself (unless it is its own ancestor through a subclass cycle).
	 */
	public void getConnectedConceptToSuperConceptUris(HashMap<String, Integer> results, OWLClass startConcept){
		getConnectedConceptToSuperConceptUris(results, startConcept, new HashSet<OWLClass>());
	}

	/**
	 * visited records the ancestors already walked, and add returns false for a repeat, so a cycle
	 * such as A under B and B under A stops once each class is seen. Each new ancestor's role
	 * neighbourhood goes into the shared results map before that ancestor's own superclasses are
	 * walked.
	 */
	private void getConnectedConceptToSuperConceptUris(HashMap<String, Integer> results, OWLClass startConcept, Set<OWLClass> visited){
		Set<OWLClassExpression> superConcepts = startConcept.getSuperClasses(mOntoTBox);
		
		for(OWLClassExpression superCo : superConcepts){
			if(!superCo.isAnonymous() && visited.add(superCo.asOWLClass())){
				getConnectedConceptUris(results, superCo.asOWLClass());
				getConnectedConceptToSuperConceptUris(results, superCo.asOWLClass(), visited);		
			}
		}
	}
	
	/**
	 * For each object role whose domain set contains startConcept itself, adds every named range
	 * other than startConcept with value 0, recurses from that range, and adds the range's
	 * subclasses with their depth. A role declared only on a superclass or on an anonymous
	 * expression does not match. A name already in results is not expanded again, which ends
	 * cycles between ranges. Because results is shared, a class reached both as a range and as a
	 * subclass keeps whichever value was stored first.
	 */
	public void getConnectedConceptUris(HashMap<String, Integer> results, OWLClass startConcept){
		
		//TODO: Check possible recursion problems
		for(OWLObjectProperty prt : mOntoTBox.getObjectPropertiesInSignature()) {	

			Set<OWLClassExpression> doms = prt.getDomains(mOntoTBox);
			Set<OWLClassExpression> ranges = prt.getRanges(mOntoTBox);
			if(doms.contains(startConcept)){
				for(OWLClassExpression rcls : ranges){
					if(!rcls.isAnonymous()){
						OWLClass rangeConcept = rcls.asOWLClass();
						//Avoid infinte Loop of doom
						if(!rcls.equals(startConcept))
						{
							String conceptUri = getShortUriForConcept(rangeConcept);
							if(!results.containsKey(conceptUri)){
								results.put(conceptUri, 0);
								getConnectedConceptUris(results, rangeConcept);
								getConnectedSubConceptUris(results, rangeConcept, 0);
							}
						}
					}	
				}			
			}
		}		
	}
	
	//each sub-concept is stored with its depth below the start concept (starting at level+1)
	public void getConnectedSubConceptUris(HashMap<String, Integer> results, OWLClass startConcept, int level){
		Set<OWLClassExpression> subConcepts =  startConcept.getSubClasses(mOntoTBox);
		// Each recursive call receives the already incremented value, so with a start of 0
		// children are stored as 1 and grandchildren as 2.
		level++;
		for(OWLClassExpression subCls : subConcepts){
			// An anonymous subclass expression, as from a general inclusion axiom, has no name.
			if(subCls.isAnonymous())
				continue;
			OWLClass subConcept = subCls.asOWLClass();
			String subConceptUri = getShortUriForConcept(subCls);

			//Avoid infinite Loop of doom
			if(!results.containsKey(subConceptUri)){
				// A class reachable along two subclass paths keeps the depth of the path walked
				// first, which is not necessarily the shortest, and its subclasses are not walked
				// a second time.
				results.put(subConceptUri, level);
				getConnectedSubConceptUris(results, subConcept, level);
			}
		}
		
	
	}
	
	//"http://www.w3.org/2000/01/rdf-schema#label"
	public ArrayList<Pair<String, String>> getTBoxConceptsRoleLabels(){
		
		// Collects (short name, label) pairs for classes, then object roles, then data roles,
		// printing each pair. An entity with no label adds nothing; one with two labels adds two
		// pairs.
		ArrayList<Pair<String, String>> results = new ArrayList<Pair<String, String>>();
		
		for(OWLClass cls : mOntoTBox.getClassesInSignature()) {	
			String conceptUri = getShortUriForConcept(cls);
			ArrayList<String> indValues = GetLabelValue(cls, mOntoTBox);
			
			for(String indValue : indValues){
				results.add( new Pair<String, String>(conceptUri, indValue));
				System.out.println("C: "+conceptUri+" "+indValue);
			}
		}
		
		for(OWLObjectProperty cls : mOntoTBox.getObjectPropertiesInSignature()) {	

			String indUri = getShortUriForObjectRole(cls);
			
			ArrayList<String> indValues = GetLabelValue(cls, mOntoTBox);
			
			for(String indValue : indValues){
				results.add( new Pair<String, String>(indUri, indValue));
				System.out.println("OR: "+indUri+" "+indValue);
			}
		}
		
		for(OWLDataProperty cls : mOntoTBox.getDataPropertiesInSignature()) {	

			String indUri = getShortUriForDataRole(cls);
			
			ArrayList<String> indValues = GetLabelValue(cls, mOntoTBox);
			
			for(String indValue : indValues){
				results.add( new Pair<String, String>(indUri, indValue));
				System.out.println("DR: "+indUri+" "+indValue);
			}
		}
		
		
		return results;
	}
	
	public ArrayList<Pair<String, String>> getABoxIndividualLabels(){
		
		ArrayList<Pair<String, String>> results = new ArrayList<Pair<String, String>>();
		
	    // Makes the same pairing for individuals with the ABox prefix, without printing.
	    for(OWLNamedIndividual cls : mOntoTBox.getIndividualsInSignature()) {	
	    	String indUri = getShortUriForIndividual(cls);
			
			ArrayList<String> indValues = GetLabelValue(cls, mOntoTBox);
			
			for(String indValue : indValues){
				Pair<String, String> p = new Pair<String, String>(indUri, indValue);
				results.add(p);
			}
	    }
		
		
		return results;
	}
	
	/**
	 * Returns the lexical text of every rdfs:label annotation on the entity in the given ontology.
	 * Language tags are dropped, and a label whose value is an IRI or an anonymous individual
	 * rather than a literal is ignored.
	 */
	protected ArrayList<String> GetLabelValue(OWLEntity entity, OWLOntology ontology){
		ArrayList<String> vals = new ArrayList<String>();
		Set<OWLAnnotation> notations = entity.getAnnotations(ontology);
		
		for(OWLAnnotation no : notations){

			if(no.getProperty().getIRI().equals(mLabelIRI)){
				if (no.getValue() instanceof OWLLiteral) {
					 OWLLiteral indLit = (OWLLiteral) no.getValue();
					 vals.add(indLit.getLiteral());
				}
	        }
		}
		
		return vals;
	}

} //END OF CLASS
