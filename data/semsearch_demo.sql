-- Demo database of the semantic search, loaded into a fresh database:
--   createdb -h 127.0.0.1 -U postgres semsearch
--   psql -v ON_ERROR_STOP=1 -h 127.0.0.1 -U postgres -d semsearch -f data/semsearch_demo.sql
--
-- Schema gis: PostGIS, the POIs and events that schema_gis.conf names, route comments.
-- Schema owl: the ontology store of the geo search; its TBox is the one of data/geokb.owl, its
--   individuals are named as the views carry them in att1 ('poi_' || poi.id) and att2 (events.id).
-- Schema public: the ontology store and the stream of the LDM demo query (ldm/demo.txt).
-- The POIs lie around 48.2365,16.380 (lat,lon); dates are relative to the day of loading.

CREATE SCHEMA gis;
CREATE SCHEMA owl;
CREATE EXTENSION postgis SCHEMA gis;

-- PostGIS 3 dropped ST_Distance_Sphere, which the search's SQL calls.
CREATE FUNCTION gis.ST_Distance_Sphere(geom1 gis.geometry, geom2 gis.geometry) RETURNS double precision
	AS 'SELECT gis.ST_DistanceSphere($1, $2)' LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE;

-------------------------------------------------------------------------------------------------
-- gis
-------------------------------------------------------------------------------------------------

-- source is a code that PointOfInterest reads as an integer (100-199: OSM).
CREATE TABLE gis.poi (
	id integer PRIMARY KEY,
	name varchar(255) NOT NULL,
	geom gis.geometry(Point, 4326) NOT NULL,
	source integer,
	postcode varchar(16),
	city varchar(64),
	street varchar(128),
	housenr varchar(16),
	url varchar(255),
	email varchar(255),
	phone varchar(64),
	description text,
	opening_hours varchar(255)
);

INSERT INTO gis.poi (id, name, geom, source, postcode, city, street, housenr, url, email, phone, description, opening_hours) VALUES
	(1, 'Museum of Clocks', gis.ST_SetSRID(gis.ST_MakePoint(16.3815, 48.2380), 4326), 101, '1200', 'Vienna', 'Clock Lane', '4', 'http://clocks.example.org', 'info@clocks.example.org', '+43 1 2000001', 'Clocks of four centuries', 'Tu-Su 10-18'),
	(2, 'Linden Park', gis.ST_SetSRID(gis.ST_MakePoint(16.3816, 48.2381), 4326), 101, '1200', 'Vienna', 'Clock Lane', '6', NULL, NULL, NULL, 'Small park beside the clock museum', NULL),
	(3, 'Gallery of Modern Art', gis.ST_SetSRID(gis.ST_MakePoint(16.3782, 48.2350), 4326), 101, '1200', 'Vienna', 'Canvas Street', '12', 'http://gallery.example.org', NULL, '+43 1 2000003', 'Paintings after 1950', 'We-Mo 11-19'),
	(4, 'Old Town Theatre', gis.ST_SetSRID(gis.ST_MakePoint(16.3795, 48.2372), 4326), 101, '1200', 'Vienna', 'Stage Street', '1', 'http://theatre.example.org', NULL, NULL, NULL, NULL),
	(5, 'Corner Cafe', gis.ST_SetSRID(gis.ST_MakePoint(16.3812, 48.2360), 4326), 101, '1200', 'Vienna', 'Bean Street', '3', NULL, NULL, NULL, NULL, 'Mo-Sa 7-20'),
	(6, 'Jazz Cellar', gis.ST_SetSRID(gis.ST_MakePoint(16.3825, 48.2360), 4326), 101, '1200', 'Vienna', 'Bean Street', '9', NULL, NULL, NULL, NULL, NULL),
	(7, 'Railway Museum', gis.ST_SetSRID(gis.ST_MakePoint(16.4000, 48.2600), 4326), 101, '1210', 'Vienna', 'Station Road', '2', NULL, NULL, NULL, 'Far from the demo point', NULL),
	(8, 'River Park', gis.ST_SetSRID(gis.ST_MakePoint(16.3650, 48.2250), 4326), 101, '1200', 'Vienna', 'River Road', '1', NULL, NULL, NULL, 'Far from the demo point', NULL);

-- weekdays: bit 1 Monday ... bit 7 Sunday, as QueryRewritter's day mask.
CREATE TABLE gis.events (
	id varchar(64) PRIMARY KEY,
	name varchar(255) NOT NULL,
	geom gis.geometry(Point, 4326),
	source integer,
	postcode varchar(16),
	city varchar(64),
	street varchar(128),
	housenr varchar(16),
	url varchar(255),
	email varchar(255),
	phone varchar(64),
	description text,
	opening_hours varchar(255),
	date_start date NOT NULL,
	date_end date NOT NULL,
	weekdays bit(7) NOT NULL
);

INSERT INTO gis.events (id, name, geom, source, postcode, city, street, housenr, url, email, phone, description, opening_hours, date_start, date_end, weekdays) VALUES
	-- on today
	('event_1', 'Summer Concert', gis.ST_SetSRID(gis.ST_MakePoint(16.3795, 48.2372), 4326), 101, '1200', 'Vienna', 'Stage Street', '1', 'http://theatre.example.org/summer', NULL, NULL, 'Open air concert', '20-22', current_date - 7, current_date + 60, B'1111111'),
	('event_2', 'Clock Exhibition', gis.ST_SetSRID(gis.ST_MakePoint(16.3815, 48.2380), 4326), 101, '1200', 'Vienna', 'Clock Lane', '4', NULL, NULL, NULL, 'Pocket watches', '10-18', current_date - 30, current_date + 90, B'1111111'),
	-- over
	('event_3', 'Jazz Night', gis.ST_SetSRID(gis.ST_MakePoint(16.3825, 48.2360), 4326), 101, '1200', 'Vienna', 'Bean Street', '9', NULL, NULL, NULL, NULL, '21-24', current_date - 40, current_date - 10, B'1111111'),
	-- within its dates but on no weekday
	('event_4', 'Midnight Session', gis.ST_SetSRID(gis.ST_MakePoint(16.3825, 48.2360), 4326), 101, '1200', 'Vienna', 'Bean Street', '9', NULL, NULL, NULL, NULL, '23-24', current_date - 7, current_date + 60, B'0000000');

CREATE TABLE gis.its_comment (
	type varchar(8) NOT NULL,
	user_id varchar(255) NOT NULL,
	route_id varchar(255) NOT NULL,
	route_section_id varchar(255) NOT NULL,
	comment text,
	creation_date date
);

-------------------------------------------------------------------------------------------------
-- owl: the store of the geo search
-------------------------------------------------------------------------------------------------

CREATE TABLE owl.tbox_name (id integer PRIMARY KEY, name varchar(255) NOT NULL, kind char(1) NOT NULL, frequency integer NOT NULL DEFAULT 0);
CREATE TABLE owl.tbox_concept_inclusion (sub integer NOT NULL, sub_kind char(1) NOT NULL, sup integer NOT NULL);
CREATE TABLE owl.tbox_object_role_inclusion (sub integer NOT NULL, sup integer NOT NULL);
CREATE TABLE owl.tbox_data_role_inclusion (sub integer NOT NULL, sup integer NOT NULL);
CREATE TABLE owl.individual_name (id integer PRIMARY KEY, name varchar(255) NOT NULL);
CREATE TABLE owl.concept_assertion (individual integer NOT NULL, concept integer NOT NULL);
CREATE TABLE owl.object_role_assertion (a integer NOT NULL, object_role integer NOT NULL, b integer NOT NULL);
CREATE TABLE owl.data_role_assertion (individual integer NOT NULL, data_role integer NOT NULL, value text, datatype varchar(255), language varchar(32));
CREATE TABLE owl.annotation_to_resource (a integer NOT NULL, annotation_role integer NOT NULL, b integer NOT NULL);
CREATE TABLE owl.annotation_to_literal (individual integer NOT NULL, annotation_role integer NOT NULL, value text, datatype varchar(255), language varchar(32));

INSERT INTO owl.tbox_name (id, name, kind) VALUES
	(1, '_Feature', 'C'),
	(2, 'BuildingFeature', 'C'),
	(3, 'Museum', 'C'),
	(4, 'ArtMuseum', 'C'),
	(5, 'Theatre', 'C'),
	(6, 'Cafe', 'C'),
	(7, 'MusicClub', 'C'),
	(8, 'Park', 'C'),
	(9, 'QualitativeValue', 'C'),
	(10, 'FreeEntry', 'C'),
	(11, 'WheelchairAccessible', 'C'),
	(12, 'Amenity', 'C'),
	(13, 'Event', 'C'),
	(14, 'Concert', 'C'),
	(15, 'Exhibition', 'C'),
	(20, 'hasQualitativeValue', 'O'),
	(21, 'hostsEvent', 'O'),
	(22, 'isLocatedNext', 'O'),
	(23, 'isLocatedInside', 'O'),
	(24, 'isLocatedAlong', 'O'),
	(25, 'isLocatedDisjoint', 'O'),
	(26, 'isLocatedIntersect', 'O'),
	(27, 'isLocatedEquals', 'O'),
	(28, 'isLocatedNotEquals', 'O');

INSERT INTO owl.tbox_concept_inclusion (sub, sub_kind, sup) VALUES
	(2, 'C', 1),
	(3, 'C', 2),
	(4, 'C', 3),
	(5, 'C', 2),
	(6, 'C', 2),
	(7, 'C', 2),
	(8, 'C', 1),
	(10, 'C', 9),
	(11, 'C', 9),
	(12, 'C', 9),
	(14, 'C', 13),
	(15, 'C', 13),
	-- domains (E) and ranges (I) of hasQualitativeValue and hostsEvent
	(20, 'E', 2),
	(20, 'I', 9),
	(21, 'E', 2),
	(21, 'I', 13);

INSERT INTO owl.individual_name (id, name) VALUES
	(1, 'poi_1'), (2, 'poi_2'), (3, 'poi_3'), (4, 'poi_4'), (5, 'poi_5'), (6, 'poi_6'), (7, 'poi_7'), (8, 'poi_8'),
	(101, 'event_1'), (102, 'event_2'), (103, 'event_3'), (104, 'event_4'),
	(201, 'wifi'), (202, 'audio_guide'), (203, 'free_admission'), (204, 'step_free_access');

INSERT INTO owl.concept_assertion (individual, concept) VALUES
	(1, 3),      -- Museum of Clocks: Museum
	(2, 8),      -- Linden Park: Park
	(3, 4),      -- Gallery of Modern Art: ArtMuseum only
	(4, 5),      -- Old Town Theatre: Theatre
	(5, 6),      -- Corner Cafe: Cafe
	(6, 7),      -- Jazz Cellar: MusicClub
	(7, 3),      -- Railway Museum: Museum
	(8, 8),      -- River Park: Park
	(101, 14), (102, 15), (103, 14), (104, 14),
	(201, 12), (202, 12), (203, 10), (204, 11);

INSERT INTO owl.object_role_assertion (a, object_role, b) VALUES
	(4, 21, 101),   -- Old Town Theatre hosts Summer Concert
	(1, 21, 102),   -- Museum of Clocks hosts Clock Exhibition
	(6, 21, 103),   -- Jazz Cellar hosts Jazz Night
	(6, 21, 104),   -- Jazz Cellar hosts Midnight Session
	(1, 20, 201), (1, 20, 202), (1, 20, 203),
	(3, 20, 202), (3, 20, 204),
	(5, 20, 201), (5, 20, 204);

-------------------------------------------------------------------------------------------------
-- public: the store and the stream of the LDM demo query
-------------------------------------------------------------------------------------------------

-- The same store tables as in owl.
DO $$
DECLARE t text;
BEGIN
	FOREACH t IN ARRAY ARRAY['tbox_name', 'tbox_concept_inclusion', 'tbox_object_role_inclusion', 'tbox_data_role_inclusion',
			'individual_name', 'concept_assertion', 'object_role_assertion', 'data_role_assertion',
			'annotation_to_resource', 'annotation_to_literal'] LOOP
		EXECUTE format('CREATE TABLE public.%I (LIKE owl.%I INCLUDING ALL)', t, t);
	END LOOP;
END $$;

INSERT INTO public.tbox_name (id, name, kind) VALUES
	(1, 'vehicle', 'C'),
	(2, 'car', 'C'),
	(3, 'bus', 'C'),
	(4, 'trafficLight', 'C'),
	(10, 'hasPosition', 'D');

INSERT INTO public.tbox_concept_inclusion (sub, sub_kind, sup) VALUES
	(2, 'C', 1),
	(3, 'C', 1);

INSERT INTO public.individual_name (id, name) VALUES
	(1, 'car1'), (2, 'car2'), (3, 'bus1'), (4, 'light1'), (5, 'light2');

-- the vehicles only through car and bus
INSERT INTO public.concept_assertion (individual, concept) VALUES
	(1, 2), (2, 2), (3, 3), (4, 4), (5, 4);

-- positions as WKT (x y = lon lat): car1 and bus1 beside light1, car2 and light2 far from the rest
INSERT INTO public.data_role_assertion (individual, data_role, value, datatype, language) VALUES
	(1, 10, 'POINT(16.381 48.237)', 'http://www.w3.org/2001/XMLSchema#string', NULL),
	(2, 10, 'POINT(16.39 48.237)', 'http://www.w3.org/2001/XMLSchema#string', NULL),
	(3, 10, 'POINT(16.3812 48.2372)', 'http://www.w3.org/2001/XMLSchema#string', NULL),
	(4, 10, 'POINT(16.3811 48.2371)', 'http://www.w3.org/2001/XMLSchema#string', NULL),
	(5, 10, 'POINT(16.37 48.23)', 'http://www.w3.org/2001/XMLSchema#string', NULL);

-- The speed stream: iid_x is the vehicle's individual_name id, x its speed (km/h). The aggregate
-- view (templates/query_ldm_agg_tmpl.rq) keeps the rows of the last window before the newest one.
CREATE TABLE public.stream_speed (
	iid_x integer NOT NULL,
	x double precision NOT NULL,
	arrival_timestamp timestamptz NOT NULL
);

INSERT INTO public.stream_speed (iid_x, x, arrival_timestamp) VALUES
	(1, 42, now() - interval '8 seconds'),
	(1, 48, now() - interval '3 seconds'),
	(2, 36, now() - interval '7 seconds'),
	(2, 44, now() - interval '2 seconds'),
	(3, 18, now() - interval '6 seconds'),
	(3, 22, now() - interval '1 second'),
	-- outside any window of a few seconds: would lift bus1's average above 30
	(3, 95, now() - interval '10 minutes');
