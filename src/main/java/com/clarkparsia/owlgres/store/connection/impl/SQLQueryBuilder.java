/*
 * Translates a Query into SQL text over the assertion tables (concept_assertion,
 * object_role_assertion, data_role_assertion, annotation_to_resource, annotation_to_literal) and
 * individual_name. The constructor calls init, and init has the inner builder turn each
 * reformulated conjunctive query into one SELECT. In that SELECT, every atom gets a fresh table
 * alias, and every later occurrence of a variable becomes a WHERE equality. getSQL(boolean) joins
 * those SELECTs with UNION. When a result variable is an individual, it wraps the union in an
 * outer select that replaces ids with names. It then appends the constant-annotation queries as
 * further UNION branches and ends with ORDER BY, LIMIT and OFFSET. Result variables get the SQL
 * names x1, x2, ... by mutating the shared Variable objects, so every branch uses the same column
 * aliases.
 */
package com.clarkparsia.owlgres.store.connection.impl;

import com.clarkparsia.owlgres.DLLAnnotationIndividual;
import com.clarkparsia.owlgres.DLLAnnotationLiteral;
import com.clarkparsia.owlgres.DLLIndividual;
import com.clarkparsia.owlgres.DLLLiteral;
import com.clarkparsia.owlgres.DLLPlainLiteral;
import com.clarkparsia.owlgres.DLLTypedLiteral;
import com.clarkparsia.owlgres.concept.DLLBasicConcept;
import com.clarkparsia.owlgres.query.AnnotationRoleAtom;
import com.clarkparsia.owlgres.query.AtomicAtom;
import com.clarkparsia.owlgres.query.ConjunctiveQuery;
import com.clarkparsia.owlgres.query.DataRoleAtom;
import com.clarkparsia.owlgres.query.NegatedAtom;
import com.clarkparsia.owlgres.query.ObjectRoleAtom;
import com.clarkparsia.owlgres.query.OrderCondition;
import com.clarkparsia.owlgres.query.Query;
import com.clarkparsia.owlgres.query.QueryAnnotation;
import com.clarkparsia.owlgres.query.QueryAnnotationVisitor;
import com.clarkparsia.owlgres.query.QueryAtom;
import com.clarkparsia.owlgres.query.QueryAtomVisitor;
import com.clarkparsia.owlgres.query.QueryIndividual;
import com.clarkparsia.owlgres.query.QueryIndividualVisitor;
import com.clarkparsia.owlgres.query.QueryLiteral;
import com.clarkparsia.owlgres.query.QueryLiteralVisitor;
import com.clarkparsia.owlgres.query.Variable;
import com.clarkparsia.owlgres.role.DLLAnnotationRoleBase;
import com.clarkparsia.owlgres.role.DLLBasicObjectRole;
import com.clarkparsia.owlgres.role.DLLDataRole;
import com.clarkparsia.owlgres.store.Store;
import com.clarkparsia.owlgres.store.impl.InclusionIdConverter;
import com.clarkparsia.owlgres.store.impl.StoreBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * <p>
 * Builds a SQL query from each conjunctive query in a Query
 * </p>
 * 
 * 
 */
public class SQLQueryBuilder
{
	/**
	 * Cast to StoreBase; each inner builder hands it to an InclusionIdConverter to turn concepts
	 * and roles into numeric ids.
	 */
	protected StoreBase store;

	protected Query query;

	/**
	 * Reformulated conjunctive queries, each becoming one UNION branch; null is rejected by the
	 * constructor.
	 */
	protected Set<ConjunctiveQuery> queries;

	/**
	 * Copied from the constructor argument; its order fixes the SELECT column order and the x1,
	 * x2, ... numbering in every branch.
	 */
	protected Collection<Variable> resultVars;

	/**
	 * Result variables bound to individuals, whose id columns the outer select of getSQL(boolean)
	 * swaps for names from individual_name.
	 */
	protected Set<Variable> individualNameAttributes;

	/**
	 * Result variables in the order the inner builders first named them; drives the column list of
	 * the outer select.
	 */
	protected ArrayList<Variable> varToSqlVar;

	/**
	 * Per variable, the individual_name alias used outside the inner union; filled by
	 * getNameTableAlias(Variable).
	 */
	protected Map<Variable, String> nameRelationAliases;
	
	// SPARQL DISTINCT, LIMIT & OFFSET support
	protected long limit;
	
	/**
	 * Like limit, a negative value means the clause is not written; zero is written as is.
	 */
	protected long offset;
	
	/**
	 * When true, DISTINCT is added to every SELECT this class writes, both inner and outer.
	 */
	protected boolean distinct;
	
	protected List<OrderCondition> orderBy;
	
	/**
	 * SQL of each reformulated query; as a HashSet, identical texts collapse into one branch and
	 * the UNION order is unspecified.
	 */
	protected Set<String> sql;

	/**
	 * Builders for the constant annotation queries; their SQL is only generated inside
	 * getSQL(boolean).
	 */
	protected Set<SQLSingleQueryBuilder> unionSql;
	
	/**
	 * Column suffixes for the outer individual_name aliases, e.g. name_0 + .name gives
	 * name_0.name.
	 */
	protected String INDIVIDUAL_NAME;	
	
	protected String INDIVIDUAL_ID;	
	

	/**
	 * Visits the atoms of one conjunctive query and collects numbered table aliases per table kind
	 * plus WHERE constraints. The first occurrence of a variable records its column, and each
	 * later occurrence becomes an equality, which is how joins between atoms arise.
	 */
	protected class SQLSingleQueryBuilder implements QueryAtomVisitor {

		private Collection<String> conceptAssertionTableAliases;

		private Collection<String> constraints;

		private Collection<String> dataRoleAssertionTableAliases;
		
		private Collection<String> objectAnnotationTableAliases;
		
		private Collection<String> constantAnnotationTableAliases;

		private Collection<String> nameRelationAliases;

		private ConjunctiveQuery query;

		private Collection<Variable> resultVars;

		private Collection<String> roleAssertionTableAliases;

		private InclusionIdConverter toId;

		/**
		 * Individual variable to the first column that holds its individual id.
		 */
		private Map<Variable, String> varABoxId;

		/**
		 * Literal variable to the first value column that holds it.
		 */
		private Map<Variable, String> varColumnDescriptor;

		/**
		 * Counts names assigned by this builder, so the first gets x1.
		 */
		private int varCount;

		private ArrayList<Variable> varToSqlVar;

		/**
		 * Result variables whose id column must later be joined to individual_name for a name.
		 */
		private Set<Variable> individualNameAttributes;
		
		private boolean distinct;

		protected String CONCEPT;
		protected String INDIVIDUAL;

		protected String VALUE;
		protected String DATATYPE;
		protected String LANGUAGE;

		protected String DATA_ROLE;
		protected String OBJECT_ROLE;
		protected String ANNOTATION_ROLE;

		protected String INDIVIDUAL_NAME;
		protected String INDIVIDUAL_ID;

		protected String INDIVIDUAL_A;
		protected String INDIVIDUAL_B;

		protected SQLSingleQueryBuilder(ConjunctiveQuery query, Collection<Variable> resultVars, boolean distinct) {
			this.query = query;
			this.resultVars = resultVars;
			this.distinct = distinct;
			varCount = 0;
			varToSqlVar = new ArrayList<Variable>();
			varABoxId = new HashMap<Variable, String>();
			varColumnDescriptor = new HashMap<Variable, String>();
			conceptAssertionTableAliases = new ArrayList<String>();
			nameRelationAliases = new ArrayList<String>();
			roleAssertionTableAliases = new ArrayList<String>();
			dataRoleAssertionTableAliases = new ArrayList<String>();
			objectAnnotationTableAliases = new ArrayList<String>();
			constantAnnotationTableAliases = new ArrayList<String>();
			// Uses the enclosing instance's store, so that field must be set before any builder is
			// created.
			toId = new InclusionIdConverter(store);
			constraints = new ArrayList<String>();
			individualNameAttributes = new HashSet<Variable>();

			// Column suffixes appended to a table alias, e.g. ca_0 + .concept gives ca_0.concept.
			CONCEPT = ".concept";
			INDIVIDUAL = ".individual";

			VALUE = ".value";
			DATATYPE = ".datatype";
			LANGUAGE = ".language";

			DATA_ROLE = ".data_role";
			OBJECT_ROLE = ".object_role";
			ANNOTATION_ROLE = ".annotation_role";

			INDIVIDUAL_NAME = ".name";
			INDIVIDUAL_ID = ".id";

			INDIVIDUAL_A = ".a";
			INDIVIDUAL_B = ".b";
		}
		
		/**
		 * Example: x in C(x) and then R(x,y) first maps to ca_0.individual; the second occurrence
		 * adds ca_0.individual=ora_0.a.
		 */
		protected void addIndividualVariableBinding(final Variable v, final String columnDescriptor) {
			final String firstDescriptor = varABoxId.get(v);
			if (firstDescriptor == null) {
				varABoxId.put(v, columnDescriptor);
			} else {
				constraints.add(firstDescriptor + "=" + columnDescriptor);
			}
		}

		/**
		 * Same scheme as individual bindings, but in a separate map, so literal columns are only
		 * equated with literal columns.
		 */
		protected void addLiteralVariableBinding(final Variable v, final String columnDescriptor) {
			final String firstDescriptor = varColumnDescriptor.get(v);
			if (firstDescriptor == null) {
				varColumnDescriptor.put(v, columnDescriptor);
			} else {
				constraints.add(firstDescriptor + "=" + columnDescriptor);
			}
		}

		protected void boundNameRelationJoin(final DLLIndividual individual,
				final String joinColumnDescriptor) {
			boundNameRelationJoin(INDIVIDUAL_ID, individual, joinColumnDescriptor);
		}

		/**
		 * Ties a named individual to a column: a fresh individual_name alias is restricted to the
		 * individual's name, and its attribute is equated with the join column. escapeSql doubles
		 * single quotes, so the name stays inside the SQL string literal.
		 */
		protected void boundNameRelationJoin(final String attribute,
				final DLLIndividual individual, final String joinColumnDescriptor) {
			final String nameRelation = getNameTableAlias();
			constraints.add(nameRelation + INDIVIDUAL_NAME + "=" + "'" + StringEscapeUtils.escapeSql(individual.toString()) + "'");
			constraints.add(nameRelation + attribute + "=" + joinColumnDescriptor);
		}

		/**
		 * Aliases are numbered by list size before adding, giving ca_0, ca_1, ...; every alias
		 * returned is later listed in FROM. The other alias getters work the same way.
		 */
		protected String getConceptAssertionTableAlias() {
			final String ret = "ca_" + conceptAssertionTableAliases.size();
			conceptAssertionTableAliases.add(ret);
			return ret;
		}

		protected String getDataRoleAssertionTableAlias() {
			final String ret = "dra_" + dataRoleAssertionTableAliases.size();
			dataRoleAssertionTableAliases.add(ret);
			return ret;
		}

		/**
		 * These aliases live inside this SELECT, so they do not clash with the enclosing class's
		 * name_N aliases, which sit outside the subquery.
		 */
		public String getNameTableAlias() {
			final String ret = "name_" + nameRelationAliases.size();
			nameRelationAliases.add(ret);
			return ret;
		}
		
		public Set<Variable> getIndividualNameAttributes() {
			return individualNameAttributes;
		}

		private String getObjectRoleAssertionTableAlias() {
			final String ret = "ora_" + roleAssertionTableAliases.size();
			roleAssertionTableAliases.add(ret);
			return ret;
		}
		
		private String getObjectAnnotationAssertionTableAlias() {
			final String ret = "oaa_" + objectAnnotationTableAliases.size();
			objectAnnotationTableAliases.add(ret);
			return ret;
		}

		private String getConstantAnnotationAssertionTableAlias() {
			final String ret = "caa_" + constantAnnotationTableAliases.size();
			constantAnnotationTableAliases.add(ret);
			return ret;
		}
		
		/**
		 * Atoms are visited here, so aliases, constraints, name attributes and the variable map
		 * are only filled after this call. Callers read getIndividualNameAttributes and
		 * getVariableMap afterwards.
		 */
		public String getSQL() {
			for (QueryAtom a : query.getAtoms()) {
				a.accept(this);
			}

			final StringBuffer buf = new StringBuffer("SELECT ");
			// Added support for SPARQL DISTINCT
			if (distinct) {
				buf.append("DISTINCT ");
			}
			boolean first = true;
			for (Variable v : resultVars) {
				String alias;
				String columnDescriptor = varColumnDescriptor.get(v);
				// A literal binding is used first; an individual variable selects its id column
				// and is marked for a name lookup in the outer select.
				if (columnDescriptor == null && varABoxId.containsKey(v)) {
					columnDescriptor = variableNameRelationJoin(v);
				}
				// A result variable that no bound atom position covers has no column to select, so
				// building fails.
				if (columnDescriptor == null) {
					throw new RuntimeException(
							"Result variable with no binding: " + v);
				}
				alias = sqlNameFor(v);
				if (!first) {
					buf.append(", ");
				} else {
					first = false;
				}
				buf.append(columnDescriptor);
				buf.append(" AS ");
				buf.append(alias);
			}

			// FROM lists the aliases grouped by table kind as a comma-separated cross product; all
			// join conditions are in WHERE.
			buf.append("\nFROM ");
			first = true;
			for (String a : conceptAssertionTableAliases) {
				if (!first) {
					buf.append(", ");
				} else {
					first = false;
				}
				buf.append(" concept_assertion ");
				buf.append(a);
			}
			for (String a : roleAssertionTableAliases) {
				if (!first) {
					buf.append(", ");
				} else {
					first = false;
				}
				buf.append(" object_role_assertion ");
				buf.append(a);
			}
			for (String a : dataRoleAssertionTableAliases) {
				if (!first) {
					buf.append(", ");
				} else {
					first = false;
				}
				buf.append(" data_role_assertion ");
				buf.append(a);
			}
			for (String a : nameRelationAliases) {
				if (!first) {
					buf.append(", ");
				} else {
					first = false;
				}
				buf.append(" individual_name ");
				buf.append(a);
			}
			for (String a : constantAnnotationTableAliases) {
				if (!first) {
					buf.append(", ");
				} else {
					first = false;
				}
				buf.append(" annotation_to_literal ");
				buf.append(a);
			}
			for (String a : objectAnnotationTableAliases) {
				if (!first) {
					buf.append(", ");
				} else {
					first = false;
				}
				buf.append(" annotation_to_resource ");
				buf.append(a);
			}
			buf.append("\nWHERE ");
			first = true;
			for (String s : constraints) {
				if (!first) {
					buf.append("\nAND ");
				} else {
					first = false;
				}
				buf.append(s);
			}
			return buf.toString();
		}

		public ArrayList<Variable> getVariableMap() {
			return varToSqlVar;
		}

		/**
		 * Only a nameless variable gets a new name x<n> with pos n, and is recorded in
		 * varToSqlVar. Because the Variable is mutated, a variable named by an earlier builder
		 * keeps that name and is not recorded again. Example: unnamed result vars (a, b) become x1
		 * with pos 1 and x2 with pos 2.
		 */
		protected String sqlNameFor(final Variable v) {
			assert v.isDistinguished() : "Non-distinguished var shouldn't be named in SQL";
			String name = v.getName();
			if (name == null) {
				name = "x" + (++varCount);
				varToSqlVar.add(v);
				v.setName(name);
				v.setPos(Integer.toString(varCount));
			}
			return name;
		}

		/**
		 * Returns the id column; the matching name column is attached by the enclosing class's
		 * outer select.
		 */
		protected String variableNameRelationJoin(final Variable v) {
			final String columnDescriptor = varABoxId.get(v);
			assert columnDescriptor != null : "Attempt to join for name on unbound variable";
			individualNameAttributes.add(v);
			return columnDescriptor;
		}

		/**
		 * C(i) becomes a concept_assertion alias whose concept equals the id of C; i is bound to
		 * or constrained on its .individual column.
		 */
		public void visit(final AtomicAtom a) {
			final DLLBasicConcept c = a.getAtomic();
			final QueryIndividual i = a.getIndividual();
			final Integer cId = toId.getId(c);

			final String conceptRelation = getConceptAssertionTableAlias();
			constraints.add(conceptRelation + CONCEPT + "=" + cId);
			final String individualId = conceptRelation + INDIVIDUAL;

			i.accept(new QueryIndividualVisitor() {
				public void visit(final Variable v) {
					// Variables the query does not report as bound get no column and no join
					// condition.
					if (query.isBound(v)) {
						addIndividualVariableBinding(v, individualId);
					}
				}

				public void visit(final DLLIndividual i) {
					boundNameRelationJoin(i, individualId);
				}

			});

		}

		/**
		 * A data role atom becomes a data_role_assertion alias restricted to the role id, with the
		 * subject on .individual and the literal on .value, .datatype and .language.
		 */
		public void visit(final DataRoleAtom a) {
			final DLLDataRole r = a.getRole();
			final QueryIndividual s = a.getIndividual();
			final QueryLiteral o = a.getValue();

			final Integer rId = toId.getId(r);
			final String roleRelation = getDataRoleAssertionTableAlias();
			final String individualId = roleRelation + INDIVIDUAL;
			final String literalValueCol = roleRelation + VALUE;
			final String literalDatatypeCol = roleRelation + DATATYPE;
			final String literalLanguageCol = roleRelation + LANGUAGE;

			constraints.add(roleRelation + DATA_ROLE + "=" + rId);

			s.accept(new QueryIndividualVisitor() {
				public void visit(final Variable v) {
					if (query.isBound(v)) {
						addIndividualVariableBinding(v, individualId);
					}
				}

				public void visit(final DLLIndividual i) {
					boundNameRelationJoin(i, individualId);
				}

			});
			
			o.accept(new QueryLiteralVisitor() {

				public void visit(final DLLLiteral l) {
					constraints.add(literalValueCol + "=" + "'"+ StringEscapeUtils.escapeSql(l.getValue()) + "'");
				}

				// An empty language tag adds no language constraint, so rows with any language
				// match.
				public void visit(final DLLPlainLiteral l) {
					final String language = l.getLanguage();
					constraints.add(literalValueCol + "=" + "'"
							+ StringEscapeUtils.escapeSql(l.getValue()) + "'");
					if (language.length() > 0) {
						constraints.add(literalLanguageCol + "=" + "'"+ StringEscapeUtils.escapeSql(language) + "'" );
					}
				}

				// The datatype is compared as the ASCII form of its URI.
				public void visit(final DLLTypedLiteral l) {
					final String type = l.getDatatype().getURI()
							.toASCIIString();
					constraints.add(literalValueCol + "=" + "'" + StringEscapeUtils.escapeSql(l.getValue()) + "'");
					constraints.add(literalDatatypeCol + "=" + "'" + StringEscapeUtils.escapeSql(type) + "'");
				}

				// A variable binds only the value column; datatype and language are neither
				// selected nor compared.
				public void visit(final Variable v) {
					if (query.isBound(v)) {
						addLiteralVariableBinding(v, literalValueCol);
					}
				}

			});

		}

		/**
		 * Negated atoms cannot be translated and abort the build.
		 */
		public void visit(final NegatedAtom a) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Example: R(x, bob) gives ora_0.object_role=<id of R>, binds x to ora_0.a, and adds
		 * name_0.name='bob' and name_0.id=ora_0.b.
		 */
		public void visit(final ObjectRoleAtom a) {
			final DLLBasicObjectRole r = a.getRole();
			final QueryIndividual s = a.getSubject();
			final QueryIndividual o = a.getObject();

			final Integer rId = toId.getId(r);
			final String roleRelation = getObjectRoleAssertionTableAlias();
			constraints.add(roleRelation + OBJECT_ROLE + "=" + rId);

			final String subjectId = roleRelation + INDIVIDUAL_A;
			final String objectId = roleRelation + INDIVIDUAL_B;

			s.accept(new QueryIndividualVisitor() {
				public void visit(final Variable v) {
					if (query.isBound(v)) {
						addIndividualVariableBinding(v, subjectId);
					}
				}

				public void visit(final DLLIndividual i) {
					boundNameRelationJoin(i, subjectId);
				}

			});

			o.accept(new QueryIndividualVisitor() {
				public void visit(final Variable v) {
					if (query.isBound(v)) {
						addIndividualVariableBinding(v, objectId);
					}
				}

				public void visit(final DLLIndividual i) {
					boundNameRelationJoin(i, objectId);
				}

			});

		}

		/**
		 * Object annotations use annotation_to_resource with columns a and b. Constant annotations
		 * use annotation_to_literal with individual, value, datatype and language. An atom that is
		 * neither aborts the build.
		 */
		public void visit(final AnnotationRoleAtom a) {
			final DLLAnnotationRoleBase r = a.getRole();
			final QueryIndividual s = a.getSubject();
			final QueryAnnotation o = a.getObject();
			
			final Integer rId = toId.getId(r);
			
			String subjectId = null;
			String objectId = null;
			String datatypeId = null;
			String languageId = null;
			
			boolean isObject = false;
			boolean isConstant = false;

			if (a.isObject()) {
				isObject = true;

				final String roleRelation = getObjectAnnotationAssertionTableAlias();
				
				constraints.add(roleRelation + ANNOTATION_ROLE + "=" + rId);
	
				subjectId = roleRelation + ".a";
				objectId = roleRelation + ".b";
			} else if (a.isConstant()) {
				isConstant = true;
				
				final String roleRelation = getConstantAnnotationAssertionTableAlias();
				
				constraints.add(roleRelation + ANNOTATION_ROLE + "=" + rId);
	
				subjectId = roleRelation + ".individual";
				objectId = roleRelation + ".value";
				datatypeId = roleRelation + ".datatype";
				languageId = roleRelation + ".language";
			} else {
				throw new RuntimeException( "Error on identifying the role type (object or constant) of the annotation role atom: " + a );
			}

			s.accept(new SubjectVisitor(subjectId));

			o.accept(new ObjectVisitor(objectId, languageId, datatypeId, isObject, isConstant));
		}
		
		/**
		 * Binds or constrains the annotation subject on the chosen subject column, joining named
		 * individuals through .id.
		 */
		private class SubjectVisitor implements QueryIndividualVisitor {
			
			private String subjectId;
			
			public SubjectVisitor(String subjectId) {
				this.subjectId = subjectId;
			}
			
			public void visit(final DLLIndividual i) {
				boundNameRelationJoin(".id", i, subjectId);
			}

			public void visit(final Variable v) {
				if (query.isBound(v)) {
					SQLSingleQueryBuilder.this.addIndividualVariableBinding(v, subjectId);
				}
			}
		}
		
		/**
		 * The two flags decide whether a variable object is bound as an individual id or as a
		 * literal value; languageId and datatypeId are null for object annotations.
		 */
		private class ObjectVisitor implements QueryAnnotationVisitor {
			
			private String objectId, languageId, datatypeId;
			private boolean isObject, isConstant;
			
			public ObjectVisitor(String objectId, String languageId, String datatypeId, boolean isObject, boolean isConstant) {
				this.objectId = objectId;
				this.languageId = languageId;
				this.datatypeId = datatypeId;
				this.isObject = isObject;
				this.isConstant = isConstant;
			}
			
			/**
			 * A named annotation individual is matched through individual_name on its id.
			 */
			public void visit(final DLLAnnotationIndividual i) {
				boundNameRelationJoin(i.getIndividual(), objectId);
			}

			public void visit(final DLLAnnotationLiteral l) {
				l.getLiteral().accept(new QueryLiteralVisitor() {

					public void visit(final DLLLiteral l) {
						constraints.add(objectId + "=" + "'"+ StringEscapeUtils.escapeSql(l.getValue()) + "'");
					}

					public void visit(final DLLPlainLiteral l) {
						final String language = l.getLanguage();
						constraints.add(objectId + "=" + "'"+ StringEscapeUtils.escapeSql(l.getValue()) + "'");
						if (language.length() > 0) {
							constraints.add(languageId + "=" + "'"+ StringEscapeUtils.escapeSql(language) + "'" );
						}
					}

					public void visit(final DLLTypedLiteral l) {
						final String type = l.getDatatype().getURI().toASCIIString();
						constraints.add(objectId + "=" + "'"+ StringEscapeUtils.escapeSql(l.getValue()) + "'");
						constraints.add(datatypeId + "=" + "'"+ StringEscapeUtils.escapeSql(type) + "'" );
					}

					public void visit(final Variable v) {
						if (query.isBound(v)) {
							SQLSingleQueryBuilder.this.addLiteralVariableBinding(v, objectId);
						}
					}

				});
			}

			/**
			 * A bound variable is recorded in the map that matches the annotation kind.
			 */
			public void visit(final Variable v) {
				if (query.isBound(v)) {
					if (isObject) {
						SQLSingleQueryBuilder.this.addIndividualVariableBinding(v, objectId);						
					} else if (isConstant){
						SQLSingleQueryBuilder.this.addLiteralVariableBinding(v, objectId);
					}
				}
			}

		}
	}

	/**
	 * Fields read by init, including store for the inner builders, are set before init runs at the
	 * end. The null check precedes any SQL building.
	 */
	public SQLQueryBuilder(final Query query, final Collection<Variable> resultVars, final Store store) {
		this.query = query;
		this.queries = query.getReformulatedQueries();
		this.resultVars = new ArrayList<Variable>(resultVars);
		this.store = (StoreBase) store;
		if (queries == null) {
			throw new NullPointerException(
					"Access KB.query() not ABox.query(), the KB does the reformulation");
		}
		sql = new HashSet<String>();
		varToSqlVar = new ArrayList<Variable>();
		nameRelationAliases = new HashMap<Variable, String>();
		individualNameAttributes = new HashSet<Variable>();
		unionSql = new HashSet<SQLSingleQueryBuilder>();

		// SPARQL DISTINCT, LIMIT & OFFSET
		limit = query.getLimit();
		offset = query.getOffset();
		distinct = query.isDistinct();
		orderBy = query.getOrderBy();
		
		INDIVIDUAL_NAME = ".name";
		INDIVIDUAL_ID = ".id";

		init();
	}

	/**
	 * Each reformulated query is fully built here. The builders' name attributes and variable maps
	 * are merged, and the first builder to name a variable adds it to varToSqlVar.
	 */
	protected void init() {
		for (final ConjunctiveQuery q : queries) {
			final SQLSingleQueryBuilder builder = new SQLSingleQueryBuilder(q, resultVars, distinct);
			sql.add(builder.getSQL());
			individualNameAttributes.addAll(builder.getIndividualNameAttributes());
			varToSqlVar.addAll(builder.getVariableMap());
		}
		
		// constant annotation atoms of the query are executed as separate SQL queries
		final Set<ConjunctiveQuery> constantAnnotationRoleAtoms = query.getConstantAnnotationRoleAtoms();
		// These builders stay unbuilt until getSQL(boolean), so their name attributes are not in
		// individualNameAttributes.
		for (final ConjunctiveQuery q : constantAnnotationRoleAtoms) {
			final SQLSingleQueryBuilder builder = new SQLSingleQueryBuilder(q, resultVars, distinct);			
			unionSql.add(builder);
		}
	}
	
	public Set<Variable> getIndividualNameAttributes() {
		return individualNameAttributes;
	}

	/**
	 * With includeids, each selected column is aliased att_<id>, and an individual also yields its
	 * id as iid_<id>. Otherwise the variable's SQL name is used as the alias.
	 */
	public String getSQL(boolean includeids) {
		boolean first = true;
		boolean subSelect = false;
		StringBuffer ret = new StringBuffer();

		// Only when some result is an individual is the union wrapped as the derived table
		// innerRel.
		if (individualNameAttributes.size() > 0) {
			
			first = true;
			subSelect = true;

			ret.append("SELECT ");
			
			// Added support for SPARQL DISTINCT
			if (distinct) {
				ret.append("DISTINCT ");
			}

			for (Variable v : varToSqlVar) {
				if (!first) {
					ret.append(", ");
				}
				first = false;
				String varID = v.getId().toString();
				
				if (individualNameAttributes.contains(v)) {
					
					// Each call adds a new individual_name alias for the variable, later listed in
					// FROM and joined in WHERE.
					final String tableAlias = getNameTableAlias(v);
					
					ret.append(tableAlias + INDIVIDUAL_NAME + " AS " );
					if (includeids) {
						ret.append("att_"+varID);
						ret.append(", ");
						ret.append(tableAlias + INDIVIDUAL_ID + " AS " );
						ret.append("iid_"+varID);
					} else {
						ret.append(v.getName());
					}
					continue;
				}
				// Other columns pass through from innerRel under their generated name x<pos>.
				ret.append("innerRel.x"+v.getPos()+" AS ");
				if (includeids) {
					ret.append("att_"+varID);
				} else {
					ret.append(v.getName());
				}
			}

			ret.append("\nFROM (\n");
		}

		// union of the SQL of each reformulated conjunctive query
		first = true;
		for (String s : sql) {
			if (!first) {
				ret.append("\nUNION \n");
			}
			ret.append(s);
			first = false;
		}

		if (subSelect) {
			first = true;
			ret.append("\n) as innerRel ");
			// One individual_name alias per name variable; WHERE ties innerRel.<name>, which holds
			// the id, to alias.id so the outer SELECT can read alias.name.
			for (Variable v : nameRelationAliases.keySet()) {
				ret.append(", individual_name " + nameRelationAliases.get(v));
			}
			ret.append("\nWHERE ");

			for (Variable v : individualNameAttributes) {
				if (!first) {
					ret.append("\nAND");
				}
				first = false;
				ret.append(" innerRel." + v.getName() + "=");
				ret.append(nameRelationAliases.get(v) + INDIVIDUAL_ID + " ");
			}
		}

		// Each constant annotation query is built now and appended as one more UNION branch. It is
		// wrapped like the main union when it selects individuals, and it reuses name aliases
		// already made for a variable.
		for (SQLSingleQueryBuilder builder : unionSql) {
			subSelect = false;
			
			String sql = builder.getSQL();
			Set<Variable> individualNameAttributes = builder.getIndividualNameAttributes();
			// The column list comes from the enclosing class's varToSqlVar, so this branch lists
			// columns in the same order as the main one.
			ArrayList<Variable> varToSqlVar = getVariableMap();

			ret.append("\nUNION\n");
			
			if (individualNameAttributes.size() > 0) {
				
				first = true;
				subSelect = true;

				ret.append("SELECT ");
				
				// Added support for SPARQL DISTINCT
				if (distinct) {
					ret.append("DISTINCT ");
				}

				for (Variable v : varToSqlVar) {
					if (!first) {
						ret.append(", ");
					}
					first = false;

					if (individualNameAttributes.contains(v)) {
						ret.append((nameRelationAliases.containsKey(v) ? nameRelationAliases.get(v) : getNameTableAlias(v))+INDIVIDUAL_NAME + " AS " );
					}
					ret.append(v.getName());
				}

				ret.append("\nFROM (\n");
			}

			ret.append(sql);

			if (subSelect) {
				first = true;
				ret.append("\n) as innerRel ");
				for (Variable v : nameRelationAliases.keySet()) {
					ret.append(", individual_name " + nameRelationAliases.get(v));
				}
				ret.append("\nWHERE ");

				for (Variable v : individualNameAttributes) {
					if (!first) {
						ret.append("\nAND");
					}
					first = false;
					ret.append(" innerRel." + v.getName() + "=");
					ret.append(nameRelationAliases.get(v) + INDIVIDUAL_ID + " ");
				}
			}
		}
		
		// These clauses follow the last branch and so apply to the whole UNION.
		appendOrderBy(ret);
		
		appendLimit(ret);
		
		appendOffset(ret);

		return ret.toString();
	}
	
	/**
	 * Appends the SPARQL ORDER BY sql to the query
	 * @param buf the sql query
	 */
	public void appendOrderBy(StringBuffer buf) {
		// Sorts by each variable's SQL name, i.e. the x<n> aliases assigned while building, with
		// the condition's direction appended.
		if (orderBy != null && orderBy.size() > 0) {
			buf.append("\nORDER BY ");
			boolean first = true;
			for (OrderCondition condition : orderBy) {
				if (!first) {
					buf.append(", ");
				}
				first = false;
				buf.append(condition.getVariable().getName()).append(" ").append(condition.getDirection());
			}
		}
	}
	
	/**
	 * Appends the SPARQL limit to the query
	 * @param buf the buffer
	 */
	public void appendLimit(StringBuffer buf) {
		if(limit >= 0) {
			buf.append("\nLIMIT ").append(limit);
		}
	}
	
	/**
	 * Appends the SPARQL offset to the query
	 * @param buf the buffer
	 */
	public void appendOffset(StringBuffer buf) {
		if(offset >= 0) {
			buf.append("\nOFFSET ").append(offset);
		}
	}

	public ArrayList<Variable> getVariableMap() {
		return varToSqlVar;
	}
	
	/**
	 * Numbered by the map's size; for a variable already in the map, the entry is replaced.
	 */
	private String getNameTableAlias(final Variable v) {
		final String ret = "name_" + nameRelationAliases.size();
		nameRelationAliases.put(v, ret);
		return ret;
	}
}
