/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.cli;

import com.clarkparsia.owlgres.DLLIndividual;
import com.clarkparsia.owlgres.DLLPlainLiteral;
import com.clarkparsia.owlgres.DLLTypedLiteral;
import com.clarkparsia.owlgres.concept.DLLAtomic;
import com.clarkparsia.owlgres.query.AtomicAtom;
import com.clarkparsia.owlgres.query.ConjunctiveQuery;
import com.clarkparsia.owlgres.query.DataRoleAtom;
import com.clarkparsia.owlgres.query.ObjectRoleAtom;
import com.clarkparsia.owlgres.query.OrderCondition;
import com.clarkparsia.owlgres.query.Query;
import com.clarkparsia.owlgres.query.QueryAtom;
import com.clarkparsia.owlgres.query.QueryIndividual;
import com.clarkparsia.owlgres.query.QueryLiteral;
import com.clarkparsia.owlgres.query.Variable;
import com.clarkparsia.owlgres.query.VariableImpl;
import com.clarkparsia.owlgres.role.DLLBasicObjectRole;
import com.clarkparsia.owlgres.role.DLLDataRole;
import com.clarkparsia.owlgres.store.connection.impl.PostgreSQLStoreConnection;
import com.clarkparsia.owlgres.store.impl.StoreBase;
import com.clarkparsia.owlgres.tbox.TBox;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.graph.Node;
import org.apache.jena.query.QueryException;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.SortCondition;
import org.apache.jena.sparql.core.TriplePath;
import org.apache.jena.sparql.core.Var;
import org.apache.jena.sparql.syntax.Element;
import org.apache.jena.sparql.syntax.ElementGroup;
import org.apache.jena.sparql.syntax.ElementPathBlock;
import org.apache.jena.vocabulary.RDF;

/**
 * Rewrites a SPARQL query against the store held in a schema into a view of that schema.
 */
public class queryRewrite
{
	/**
	 * Creates the view schema.viewName whose first columns result columns are att1 ... attN, in the
	 * order of the SELECT. The view is always replaced (both callers pass true for replace).
	 */
	public static void main(String host, String db, String user, String pw, boolean replace, String viewName,
			String schema, int columns, String sparql)
	{
		main(host, db, user, pw, replace, false, viewName, schema, columns, sparql);
	}

	/**
	 * As above; with includeIds each result variable v gives the columns att_v (the individual's
	 * name) and iid_v (its id) instead.
	 */
	public static void main(String host, String db, String user, String pw, boolean replace, boolean includeIds,
			String viewName, String schema, int columns, String sparql)
	{
		PostgreSQLStoreConnection conn = new PostgreSQLStoreConnection(host, db, user, pw);
		conn.connect();
		try {
			PreparedStatement stmt = conn.prepareStatement("SELECT set_config('search_path', ?, false)");
			stmt.setString(1, schema);
			stmt.executeQuery().close();
			stmt.close();

			StoreBase store = new StoreBase(conn);
			TBox tbox = store.getKB().getTBox();
			Query query = parse(sparql, tbox);
			query.setReformulatedQueries(tbox.reformulate(query.getQuery()));
			String sql = conn.queryRewrite(query, query.getQuery().getResultVars(), store, includeIds);

			String view = schema + "." + viewName;
			StringBuilder names = new StringBuilder();
			for (int i = 1; !includeIds && i <= columns; i++) {
				names.append(i == 1 ? " (" : ", ").append("att").append(i);
			}
			if (names.length() > 0)
				names.append(")");
			conn.execute("DROP VIEW IF EXISTS " + view);
			conn.execute("CREATE VIEW " + view + names + " AS " + sql);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * SELECT [DISTINCT] over a basic graph pattern, with LIMIT, OFFSET and ORDER BY on variables.
	 */
	private static Query parse(String sparql, TBox tbox)
	{
		org.apache.jena.query.Query q;
		try {
			q = QueryFactory.create(sparql);
		} catch (QueryException e) {
			throw new RuntimeException("Bad SPARQL query: " + e.getMessage(), e);
		}
		if (!q.isSelectType() || !(q.getQueryPattern() instanceof ElementGroup))
			throw new RuntimeException("Unsupported SPARQL query (only SELECT over triples): " + sparql);

		Map<String, Variable> vars = new HashMap<String, Variable>();
		for (Var v : q.getProjectVars()) {
			vars.put(v.getName(), new VariableImpl(v.getName(), true));
		}
		List<QueryAtom> atoms = new ArrayList<QueryAtom>();
		for (Element e : ((ElementGroup) q.getQueryPattern()).getElements()) {
			if (!(e instanceof ElementPathBlock))
				throw new RuntimeException("Unsupported SPARQL pattern: " + e);
			Iterator<TriplePath> it = ((ElementPathBlock) e).patternElts();
			while (it.hasNext()) {
				TriplePath t = it.next();
				if (!t.isTriple() || !t.getPredicate().isURI())
					throw new RuntimeException("Unsupported SPARQL triple: " + t);
				atoms.add(atom(t.getSubject(), t.getPredicate(), t.getObject(), tbox, vars));
			}
		}

		List<Variable> resultVars = new ArrayList<Variable>();
		for (Var v : q.getProjectVars()) {
			resultVars.add(variable(v, vars));
		}
		List<OrderCondition> orderBy = new ArrayList<OrderCondition>();
		if (q.getOrderBy() != null) {
			for (SortCondition c : q.getOrderBy()) {
				if (!c.getExpression().isVariable())
					throw new RuntimeException("Unsupported ORDER BY: " + c);
				orderBy.add(new OrderCondition(variable(c.getExpression().asVar(), vars),
						c.getDirection() == org.apache.jena.query.Query.ORDER_DESCENDING ? "DESC" : "ASC"));
			}
		}
		return new Query(new ConjunctiveQuery(atoms, resultVars), q.isDistinct(), q.hasLimit() ? q.getLimit() : -1,
				q.hasOffset() ? q.getOffset() : -1, orderBy);
	}

	private static QueryAtom atom(Node s, Node p, Node o, TBox tbox, Map<String, Variable> vars)
	{
		QueryIndividual subject = individual(s, vars);
		if (p.getURI().equals(RDF.type.getURI())) {
			if (!o.isURI())
				throw new RuntimeException("Unsupported rdf:type object: " + o);
			DLLAtomic c = tbox.getConcept(localName(o.getURI()));
			if (c == null)
				throw new RuntimeException("Unknown concept: " + o.getURI());
			return new AtomicAtom(c, subject);
		}
		String name = localName(p.getURI());
		DLLBasicObjectRole r = tbox.getObjectRole(name);
		if (r != null)
			return new ObjectRoleAtom(r, subject, individual(o, vars));
		DLLDataRole d = tbox.getDataRole(name);
		if (d != null)
			return new DataRoleAtom(d, subject, literal(o, vars));
		throw new RuntimeException("Unknown role: " + p.getURI());
	}

	private static QueryIndividual individual(Node n, Map<String, Variable> vars)
	{
		if (n.isVariable())
			return variable(n, vars);
		if (n.isURI())
			return new DLLIndividual(localName(n.getURI()));
		throw new RuntimeException("Not an individual: " + n);
	}

	private static QueryLiteral literal(Node n, Map<String, Variable> vars)
	{
		if (n.isVariable())
			return variable(n, vars);
		if (!n.isLiteral())
			throw new RuntimeException("Not a literal: " + n);
		String type = n.getLiteralDatatypeURI();
		if (!n.getLiteralLanguage().isEmpty() || type == null || type.equals(XSDDatatype.XSDstring.getURI())
				|| type.equals(RDF.langString.getURI()))
			return new DLLPlainLiteral(n.getLiteralLexicalForm(), n.getLiteralLanguage());
		return new DLLTypedLiteral(n.getLiteralLexicalForm(), URI.create(type));
	}

	/**
	 * One variable object per SPARQL variable, its id the variable's name. The result variables are
	 * distinguished (parse creates them first); the others are not.
	 */
	private static Variable variable(Node n, Map<String, Variable> vars)
	{
		return vars.computeIfAbsent(n.getName(), name -> new VariableImpl(name, false));
	}

	/** The part of an IRI after its last #, / or : (geot:Museum is Museum). */
	private static String localName(String iri)
	{
		return iri.substring(Math.max(iri.lastIndexOf('#'), Math.max(iri.lastIndexOf('/'), iri.lastIndexOf(':'))) + 1);
	}
}
